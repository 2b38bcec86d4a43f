import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.AppletHost;
import beldetia.marvin.sketch.MolEditor;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The JavaScript interface of the two sketcher applets, started the way a page starts them
 * (through the applet host, under Xvfb).
 */
public class SketchAppletTest {

    private Applet applet;

    private Object sketch(String cls, String mol) throws Exception {
        applet = AppletHost.start(cls, new String[] {"width=500", "height=400", "mol=" + mol});
        return applet;
    }

    @AfterEach
    void close() {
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
        for (java.lang.reflect.Method m : applet.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return m.invoke(applet, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(cond.getAsBoolean());
    }

    private int atomCount() {
        try {
            return ((Integer)js("getAtomCount")).intValue();
        } catch (Exception e) {
            return -1;
        }
    }

    private MolEditor editor() throws Exception {
        Component panel = applet instanceof javax.swing.JApplet
                ? ((javax.swing.JApplet)applet).getContentPane() : findPanel(applet);
        return (MolEditor)panel.getClass().getMethod("getEditor").invoke(panel);
    }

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
        assertTrue(((String)js("getMol", "mol")).contains("V2000"));
        assertEquals("CCO", js("getMol", "smiles"));
        assertEquals("C2H6O", js("getMolFormula"));
        assertEquals(46.07, ((Double)js("getMolMass")).doubleValue(), 0.01);
    }

    @ParameterizedTest
    @ValueSource(strings = {"JMSketch", "MSketch"})
    void atomAliasExtraLabelAndMoleculeProperties(String cls) throws Exception {
        sketch(cls, "CCN");
        waitFor(() -> atomCount() == 3);
        js("setAtomAlias", 2, "Amine");
        js("setAtomExtraLabel", 0, "start");
        assertEquals("Amine", js("getAtomAlias", 2));
        assertEquals("start", js("getAtomExtraLabel", 0));
        js("setMolProperty", "origin", "test");
        assertEquals("test", js("getMolProperty", "origin"));
        assertEquals(1, ((Integer)js("getMolPropertyCount")).intValue());
        assertEquals("origin", js("getMolPropertyKey", 0));
    }

    @ParameterizedTest
    @ValueSource(strings = {"JMSketch", "MSketch"})
    void selectedPartIsExported(String cls) throws Exception {
        sketch(cls, "CC.O");
        waitFor(() -> atomCount() == 3);
        MolEditor ed = editor();
        // the user selects the water molecule
        MolEditor.addAtomTo(ed.getMol().getAtom(2), ed.getSelectionMolecule());
        ed.selectionChanged();
        assertEquals(Boolean.TRUE, js("isAtomSelected", 2));
        assertEquals("O", js("getSelectedMol", "smiles"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"JMSketch", "MSketch"})
    void setPieceMakesItTheDrawingTool(String cls) throws Exception {
        sketch(cls, "");
        js("setPiece", "c1ccccc1");
        waitFor(() -> {
            try {
                return "c1ccccc1".equals(js("getPiece", "smiles"));
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(6, editor().getPiece().getAtomCount());
    }
}
