package beldetia.marvin.common.swing.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MolFileFilterTest {

    /** The image formats saved through ExportImage have no entry of their own. */
    @Test
    void imageFormatGetsADescription() {
        assertEquals("PNG files (*.png)", new MolFileFilter("png").getDescription());
    }
}
