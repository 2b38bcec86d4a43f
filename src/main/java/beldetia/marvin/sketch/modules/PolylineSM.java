/*
 * Provides a polyline drawing tool by reusing LineSM with a fresh MPolyline and the value 1 passed
 * to the parent constructor, and clones through the copy constructor. Its own serialized state is
 * a single version byte.
 */
package beldetia.marvin.sketch.modules;

import beldetia.struc.graphics.MPolyline;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A tool for drawing a polyline.
 */
public class PolylineSM extends LineSM {

    private static final long serialVersionUID = 4787981184558760404L;


    public PolylineSM() {
        super(new MPolyline(), 1);
    }

    public PolylineSM(PolylineSM sm) {
        super(sm);
    }


    public Object clone() {
        return new PolylineSM(this);
    }


    // ===  SERIALIZABLE  ===

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Only a version byte is written; readObject reads the same byte back.
        final int version = 0;
        oos.writeByte(version);
    }

    private void readObject(ObjectInputStream ois)
                throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        // A stream written with any version above 0 is rejected with an IOException instead of
        // being read in part.
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object " +
                                  "with future version (" + version + ")");
        }
    }

}
