import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.AppletHost;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.TextComponent;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.function.BooleanSupplier;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The JavaScript interface of the two viewer applets, started the way a page starts them
 * (through the applet host, under Xvfb): a grid of three cells with a label and a check box each.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class ViewerTest {

    private Applet applet;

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
        t.setDaemon(true);
        t.start();
        t.join(20000);
    }

    /** Calls a public method of the applet, as the page's script does. */
    private Object js(String name, Object... args) {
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
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(cond.getAsBoolean());
    }

    @ParameterizedTest
    @ValueSource(strings = {"MView", "JMView"})
    void javaScriptCallsReachTheCells(String cls) throws Exception {
        view(cls, "|CCO|Ethanol|off|on|1||", "|c1ccccc1|Benzene|off|on|0||", "|");
        waitFor(() -> Integer.valueOf(6).equals(js("getAtomCount", 1)));
        assertEquals(3, js("getCellCount"));
        assertEquals("CCO", js("getM", 0, "smiles"));
        assertEquals("C6H6", js("getMolFormula", 1));
        assertEquals(46.07, (Double) js("getMolMass", 0), 0.01);

        // setM and addMol go through the queue thread; addMol fills the free cell
        js("setM", 1, "c1ccncc1");
        js("addMol", "CC(C)O");
        waitFor(() -> "C5H5N".equals(js("getMolFormula", 1)) && "C3H8O".equals(js("getMolFormula", 2)));
        assertEquals("CCO", js("getM", 0, "smiles"));

        assertEquals("Benzene", js("getL", 1));
        js("setL", 1, "Pyridine");
        assertEquals("Pyridine", js("getL", 1));
        assertEquals(true, js("getC", 0));
        assertEquals(false, js("getC", 1));
        js("setC", 1, true);
        assertEquals(true, js("getC", 1));

        js("selectAtom", 1, 2, true);
        assertEquals(true, js("isSelected", 1, 2));
        assertEquals(false, js("isSelected", 1, 0));
        assertEquals(false, js("isSelected", 0, 2));

        js("setMProperty", 0, "name", "ethanol");
        assertEquals("ethanol", js("getMProperty", 0, "name"));

        // atom 1 of cell 0 goes to atom set 1, which gets a colour
        js("setAtomSetColor", 1, 0xff0000);
        assertEquals(true, js("setAtomSetSeq", 0, 1, 1));
        assertTrue(((String) js("getM", 0, "mrv")).contains("mrvSetSeq=\"0 1 0\""));

        js("animate", "0");
        waitFor(() -> isAnimated(0));
        js("animate", "off");
        waitFor(() -> !isAnimated(0));
    }

    private Component viewPanel() throws Exception {
        java.lang.reflect.Field f = applet.getClass().getDeclaredField("viewPanel");
        f.setAccessible(true);
        return (Component) f.get(applet);
    }

    private boolean isAnimated(int cell) {
        try {
            Object panel = viewPanel();
            return (Boolean) panel.getClass().getMethod("isAnimated", int.class).invoke(panel, cell);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    void arrowKeyMovesTheSelectedCell() throws Exception {
        view("JMView", "|CCO|Ethanol|off|on|0||", "|c1ccccc1|Benzene|off|on|0||", "|CC|Ethane|off|on|0||");
        waitFor(() -> Integer.valueOf(2).equals(js("getAtomCount", 2)));
        js("setSelectedIndex", 0);
        Component panel = viewPanel();
        SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(new KeyEvent(panel, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), 0, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED)));
        assertEquals(1, js("getSelectedIndex"));
    }

    @Test
    void tableViewReloadsRecordsWithTwoMoleculeColumns() throws Exception {
        // one row per record; the second molecule column shows the (missing) "other" property
        applet = AppletHost.start("JMView", new String[] {"width=500", "height=300",
            "viewHandler=TableView:M,M:other", "mol=CCO\nc1ccccc1\n"});
        waitFor(() -> Integer.valueOf(4).equals(js("getCellCount")));
        assertEquals("c1ccccc1", js("getM", 2, "smiles"));
        js("setMol", "CC(C)O\nC1CCCCC1\n");
        waitFor(() -> "C1CCCCC1".equals(js("getM", 2, "smiles")));
        assertEquals("CC(C)O", js("getM", 0, "smiles"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"MView", "JMView"})
    void missingCellFileShowsAnError(String cls) throws Exception {
        view(cls, "|no-such-file.mol|Missing|off|on|0||", "|CCO|Ethanol|off|on|0||");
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

    private static String text(Component c) {
        StringBuilder b = new StringBuilder();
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
