package beldetia.marvin.util;

import java.io.IOException;

/**
 * Thrown when a molecule cannot be exported.
 */
public class MolExportException extends IOException {

    public MolExportException(String s) {
        super(s);
    }
}
