package beldetia.marvin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.applet.Applet;
import java.awt.Dimension;

import org.junit.jupiter.api.Test;

class AppletHostTest {

    /**
     * The panels ask for every parameter in lower case, so a mixed-case name in the command
     * must still reach them; the size is set before init.
     */
    @Test
    void startsTheSketcherWithItsParameters() throws Exception {
        Applet applet = AppletHost.start("JMSketch",
                new String[] { "MOL=CCO", "Width=400", "height=300" });
        assertEquals(new Dimension(400, 300), applet.getSize());

        int atoms = 0;
        for (int i = 0; i < 100 && atoms != 3; i++) {
            Thread.sleep(100);
            atoms = ((Integer) applet.getClass().getMethod("getAtomCount").invoke(applet)).intValue();
        }
        assertEquals(3, atoms);
    }
}
