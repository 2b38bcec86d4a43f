/*
 * Starts a sketcher applet through AppletHost with a mol parameter and then drives it in two ways.
 * Reflection calls its public methods, as a page script would. Swing menu items, dialog buttons
 * and file choosers are found by walking the component trees and clicked, as a user would. Clicks
 * are queued on the event thread so that modal dialogs never block the test thread, and every
 * check that depends on background work polls through waitFor. The applet field is set by sketch
 * and used by all helpers until close tears it down after each test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.AppletHost;
import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The JavaScript interface of the two sketcher applets, started the way a page starts them
 * (through the applet host, under Xvfb).
 */
public class SketchAppletTest {

    /**
     * The applet of the running test, shared by js, menu, editor and close.
     */
    private Applet applet;

    /**
     * Each parameter is a name=value string, so an empty mol gives "mol=", which starts an empty
     * sketcher. The applet is also stored in the field for the other helpers.
     */
    private Object sketch(String cls, String mol) throws Exception {
        applet = AppletHost.start(cls, new String[] {"width=500", "height=400", "mol=" + mol});
        return applet;
    }

    /**
     * Other showing windows, such as dialogs left open by a queued menu click, are disposed first.
     * The applet's own window is skipped there and disposed last, after stop and destroy.
     */
    @AfterEach
    void close() {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w != SwingUtilities.getWindowAncestor(applet)) {
                w.dispose();
            }
        }
        if (applet != null) {
            applet.stop();
            applet.destroy();
            Window w = SwingUtilities.getWindowAncestor(applet);
            if (w != null) {
                w.dispose();
            }
        }
    }

    /** Calls a public method of the applet, as the page's script does. */
    private Object js(String name, Object... args) throws Exception {
        // The first public method with that name and argument count is used, so overloads with the
        // same count are not told apart. Boxed arguments such as the Integer 2 are unboxed by
        // invoke to match int parameters.
        for (java.lang.reflect.Method m : applet.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return m.invoke(applet, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Polls up to 100 times, 100 ms apart, or about ten seconds, then checks once more inside
     * assertTrue so that a timeout fails the test instead of passing silently.
     */
    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(cond.getAsBoolean());
    }

    /** Clicks the menu item with that action command as the user does; its dialogs stay open. */
    private void menu(String command) {
        // The cast to JApplet limits menu clicks to the Swing applet, which is why the menu tests
        // start JMSketch only.
        AbstractButton item = find(((JApplet)applet).getJMenuBar(), command);
        // invokeLater rather than invokeAndWait: an item that opens a modal dialog would not
        // return until that dialog closed, so the test thread must go on and find the dialog
        // itself.
        SwingUtilities.invokeLater(item::doClick);
    }

    /**
     * Depth-first search through the menu tree; a JMenu is only descended into, never returned,
     * and the first leaf button whose action command equals the text wins. Null means no item
     * matched.
     */
    private static AbstractButton find(MenuElement e, String command) {
        for (MenuElement c : e.getSubElements()) {
            Component item = c.getComponent();
            if (!(item instanceof JMenu) && item instanceof AbstractButton
                    && command.equals(((AbstractButton)item).getActionCommand())) {
                return (AbstractButton)item;
            }
            AbstractButton found = find(c, command);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The showing window whose title ends with that text, once it appears. */
    private static Window window(String title) throws InterruptedException {
        // One-element array, because a lambda can only capture effectively final locals but must
        // hand back the window it found.
        Window[] found = new Window[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                String t = w instanceof Frame ? ((Frame)w).getTitle()
                        : w instanceof Dialog ? ((Dialog)w).getTitle() : null;
                // Only Frame and Dialog carry a title here; the loop does not break, so when
                // several showing windows match, the last one listed by getWindows is returned.
                if (w.isShowing() && t != null && t.endsWith(title)) {
                    found[0] = w;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Depth-first, with c itself checked first. A non-null text compares the button label, so type
     * must then be a button type; a null text accepts any instance of type.
     */
    private static <T> T child(Component c, Class<T> type, String text) {
        if (type.isInstance(c) && (text == null || text.equals(((AbstractButton)c).getText()))) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component k : ((Container)c).getComponents()) {
                T found = child(k, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void press(Window w, String button) {
        AbstractButton b = child(w, AbstractButton.class, button);
        // Queued like menu clicks, since an OK button may open a modal file chooser.
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Picks the file in the file chooser that shows up. */
    private static void choose(File file) throws Exception {
        // Waits until some showing window contains a JFileChooser; the first one found is kept and
        // not replaced on later passes.
        JFileChooser[] chooser = new JFileChooser[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && chooser[0] == null) {
                    chooser[0] = child(w, JFileChooser.class, null);
                }
            }
            return chooser[0] != null;
        });
        // The chooser is touched on the event thread; approveSelection closes its dialog with the
        // approve result, so the applet goes on to save or open the chosen file.
        SwingUtilities.invokeAndWait(() -> {
            chooser[0].setSelectedFile(file);
            chooser[0].approveSelection();
        });
    }

    /**
     * Any failure, such as an applet still starting, gives -1 instead of an exception, so waitFor
     * predicates keep polling.
     */
    private int atomCount() {
        try {
            return ((Integer)js("getAtomCount")).intValue();
        } catch (Exception e) {
            return -1;
        }
    }

    private MolEditor editor() throws Exception {
        // For the Swing applet the content pane is taken as the sketch panel; otherwise the tree
        // is searched. getEditor is called by reflection because the two panel classes share no
        // type here.
        Component panel = applet instanceof javax.swing.JApplet
                ? ((javax.swing.JApplet)applet).getContentPane() : findPanel(applet);
        return (MolEditor)panel.getClass().getMethod("getEditor").invoke(panel);
    }

    /**
     * Matches by class-name suffix, depth-first, so the first SketchPanel in tree order is
     * returned; null if none exists.
     */
    private static Component findPanel(Component c) {
        if (c.getClass().getName().endsWith(".SketchPanel")) {
            return c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container)c).getComponents()) {
                Component p = findPanel(child);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    @ParameterizedTest
    @ValueSource(strings = {"JMSketch", "MSketch"})
    void emptyMolParameterStartsAnEmptySketcher(String cls) throws Exception {
        sketch(cls, "");
        // A fixed pause, since an empty sketcher gives no change to poll for.
        Thread.sleep(500);
        assertEquals(Boolean.TRUE, js("isEmpty"));
        assertEquals(0, atomCount());
    }

    @ParameterizedTest
    @ValueSource(strings = {"JMSketch", "MSketch"})
    void setMolThenGetMolAndItsFormulaAndMass(String cls) throws Exception {
        sketch(cls, "");
        js("setMol", "OCC");
        waitFor(() -> atomCount() == 3);
        // The "mol" format is an MDL molfile, whose counts line carries V2000.
        assertTrue(((String)js("getMol", "mol")).contains("V2000"));
        // SMILES comes back canonical: the input OCC is written as CCO.
        assertEquals("CCO", js("getMol", "smiles"));
        assertEquals("C2H6O", js("getMolFormula"));
        // Two carbons, six hydrogens and one oxygen: 2 × 12.011 + 6 × 1.008 + 15.999 = 46.069,
        // within 0.01 of 46.07.
        assertEquals(46.07, ((Double)js("getMolMass")).doubleValue(), 0.01);
    }

    @ParameterizedTest
    @ValueSource(strings = {"JMSketch", "MSketch"})
    void atomAliasExtraLabelAndMoleculeProperties(String cls) throws Exception {
        sketch(cls, "CCN");
        waitFor(() -> atomCount() == 3);
        // Atom indices are zero-based: index 2 of CCN is the nitrogen, index 0 the first carbon.
        js("setAtomAlias", 2, "Amine");
        js("setAtomExtraLabel", 0, "start");
        assertEquals("Amine", js("getAtomAlias", 2));
        assertEquals("start", js("getAtomExtraLabel", 0));
        js("setMolProperty", "origin", "test");
        assertEquals("test", js("getMolProperty", "origin"));
        // Exactly one property was set, so the count is 1 and key 0 is origin.
        assertEquals(1, ((Integer)js("getMolPropertyCount")).intValue());
        assertEquals("origin", js("getMolPropertyKey", 0));
    }

    @ParameterizedTest
    @ValueSource(strings = {"JMSketch", "MSketch"})
    void selectedPartIsExported(String cls) throws Exception {
        // Two fragments: atoms 0 and 1 are the carbons of ethane, atom 2 is the water oxygen.
        sketch(cls, "CC.O");
        waitFor(() -> atomCount() == 3);
        MolEditor ed = editor();
        // the user selects the water molecule
        MolEditor.addAtomTo(ed.getMol().getAtom(2), ed.getSelectionMolecule());
        // The editor is notified after its selection molecule is changed in place; both checks
        // then read the selection back through the applet.
        ed.selectionChanged();
        assertEquals(Boolean.TRUE, js("isAtomSelected", 2));
        assertEquals("O", js("getSelectedMol", "smiles"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"JMSketch", "MSketch"})
    void setPieceMakesItTheDrawingTool(String cls) throws Exception {
        sketch(cls, "");
        js("setPiece", "c1ccccc1");
        // The piece may not be ready at once, and a failing getPiece counts as not yet, so the
        // loop keeps polling.
        waitFor(() -> {
            try {
                return "c1ccccc1".equals(js("getPiece", "smiles"));
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(6, editor().getPiece().getAtomCount());
    }

    @Test
    void cleanTwoDFromTheEditMenu() throws Exception {
        // The bar block gives 2D coordinates: atom 0 at (0,0), atom 1 at (0.3,0), atom 2 at
        // (0.6,0.1). The first C-C distance starts at 0.3, and the wait passes only once cleaning
        // makes it 1.54 ± 0.05.
        sketch("JMSketch", "CCO |(0,0,;0.3,0,;0.6,0.1,)|");
        waitFor(() -> atomCount() == 3);
        MolEditor ed = editor();
        menu("clean2d");
        waitFor(() -> {
            Molecule mol = ed.getMol();
            return Math.abs(mol.getAtom(0).getLocation().distance(mol.getAtom(1).getLocation()) - 1.54) < 0.05;
        });
    }

    @Test
    void savedMoleculeOpensAgain(@TempDir Path dir) throws Exception {
        // Acetate has four heavy atoms: two carbons and two oxygens.
        sketch("JMSketch", "CC(=O)[O-]");
        waitFor(() -> atomCount() == 4);
        // JUnit deletes the @TempDir directory after the test.
        File file = dir.resolve("acetate.mol").toFile();
        menu("saveAs");
        choose(file);
        waitFor(() -> file.length() > 0);
        assertTrue(Files.readString(file.toPath()).contains("V2000"));
        // The new menu item clears the sketch to zero atoms, so the four atoms seen later can only
        // come from reading the file back.
        menu("new");
        waitFor(() -> atomCount() == 0);
        menu("open");
        choose(file);
        waitFor(() -> atomCount() == 4);
        // The charge survives the save and reload; SMILES comes back in canonical order, not as it
        // was typed.
        assertEquals("CC([O-])=O", js("getMol", "smiles"));
    }

    @Test
    void imageIsSaved(@TempDir Path dir) throws Exception {
        sketch("JMSketch", "CCO");
        waitFor(() -> atomCount() == 3);
        File file = dir.resolve("ethanol.png").toFile();
        menu("saveimgPNG");
        // The PNG menu item first shows an options dialog whose title ends in "PNG image"; only
        // after OK does the file chooser appear.
        press(window("PNG image"), "OK");
        choose(file);
        waitFor(() -> file.length() > 0);
        assertTrue(ImageIO.read(file).getWidth() > 100);
    }

    /**
     * CsvSource trims the spaces after each comma, so each title starts at its first word; window
     * matches only the end of a title.
     */
    @ParameterizedTest
    @CsvSource({"source, Source - BeldeTia Marvin Document", "preferences, Preferences",
        "aboutMarvin, about-sketch.html"})
    void menuOpensItsWindow(String command, String title) throws Exception {
        sketch("JMSketch", "CCO");
        waitFor(() -> atomCount() == 3);
        menu(command);
        // the about page opens through the applet context, titled with its URL
        window(title);
    }

    @Test
    void toolsMenuShowsAPluginResult() throws Exception {
        sketch("JMSketch", "CC(=O)Nc1ccc(O)cc1");
        // The drawn molecule has 11 heavy atoms: C, C, O, N, six ring atoms and the hydroxyl O.
        waitFor(() -> atomCount() == 11);
        menu("plugin_Elemental Analysis");
        press(window("Elemental Analysis Options"), "Display");
        // The options dialog's title ends in "Options", so only the result window can match
        // "Elemental Analysis" here.
        window("Elemental Analysis");
    }

    @Test
    void mapAtomsMenuNumbersTheDrawnReaction() throws Exception {
        // The reaction has 4 + 3 reactant atoms and 6 + 1 product atoms, 14 in all, counted across
        // the arrow.
        sketch("JMSketch", "CC(=O)O.OCC>>CC(=O)OCC.O");
        waitFor(() -> atomCount() == 14);
        menu("mapAtoms");
        // The reaction is fetched once before the wait; the loop then reads its atoms on each poll
        // and passes only when no atom has map number 0.
        Molecule rxn = RxnMolecule.getReaction(editor().getMol());
        waitFor(() -> {
            for (int i = 0; i < rxn.getAtomCount(); i++) {
                if (rxn.getAtom(i).getAtomMap() == 0) {
                    return false;
                }
            }
            return true;
        });
    }

    @ParameterizedTest
    @ValueSource(strings = {"JMSketch", "MSketch"})
    void blankSetMolEmptiesTheSketcher(String cls) throws Exception {
        sketch(cls, "CCO");
        waitFor(() -> atomCount() == 3);
        js("setMol", "");
        waitFor(() -> atomCount() == 0);
    }

    @ParameterizedTest
    @ValueSource(strings = {"JMSketch", "MSketch"})
    void loadedMultipleGroupKeepsItsCount(String cls) throws Exception {
        sketch(cls, "");
        // A two-carbon structure in the XML format, with a multiple group titled 3 over both
        // atoms; the check is that the title survives the round trip through getMol with "mrv".
        js("setMol", "<?xml version=\"1.0\"?>\n<MDocument><MChemicalStruct><molecule molID=\"m1\">"
            + "<atomArray atomID=\"a1 a2\" elementType=\"C C\" sgroupRef=\"sg1 sg1\""
            + " x2=\"0 1.54\" y2=\"0 0\"/>"
            + "<bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/></bondArray><molecule id=\"sg1\""
            + " role=\"MultipleSgroup\" title=\"3\" molID=\"m2\" atomRefs=\"a1 a2\"/></molecule>"
            + "</MChemicalStruct></MDocument>");
        waitFor(() -> atomCount() == 2);
        assertTrue(((String)js("getMol", "mrv")).contains("title=\"3\""));
    }

    @Test
    void createGroupMenuItemMakesASavedGroup() throws Exception {
        sketch("JMSketch", "CCO");
        waitFor(() -> atomCount() == 3);
        // the menu states are brought up to date at each selecting step, here twice; the item
        // is looked at once both have run
        menu("selectAll");
        menu("selectAll");
        // Looked up before the clicks run, so the same button is polled below.
        AbstractButton item = find(((JApplet)applet).getJMenuBar(), "createSgroup");
        // An empty invokeAndWait returns only after events queued earlier have run, so both queued
        // select-all clicks have been handled before isEnabled is polled.
        SwingUtilities.invokeAndWait(() -> { });
        waitFor(item::isEnabled);
        menu("createSgroup");
        press(window("Create Group"), "OK");
        waitFor(() -> {
            try {
                // "M  STY" lines list group types in the molfile; SUP is read as the group made by
                // the dialog.
                return ((String)js("getMol", "mol")).contains("M  STY  1   1 SUP");
            } catch (Exception e) {
                return false;
            }
        });
    }
}
