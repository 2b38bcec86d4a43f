/*
 * Arrow shape modules built on LineSM: an abstract base that routes clone through copy and
 * serializes nothing but a version byte, plus two variants whose no-argument constructors set
 * arrowhead sizes on the inherited polyline. Regular sets up only the head end; TwoHeaded sets up
 * both ends and also flags the tail.
 */
package beldetia.marvin.sketch.modules;

import beldetia.struc.graphics.MPolyline;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The shapes of Arrows. 
 */
public abstract class ArrowSM extends LineSM {

  private static final long serialVersionUID = 8529842567778601689L;

  public ArrowSM() {
    super();
    
  }
  

  public ArrowSM(ArrowSM sm) {
    super(sm);
  }

  public abstract ArrowSM copy();

  /**
   * Because clone is final, every subclass clones through its own copy, which for both variants
   * builds a new instance with the copy constructor.
   */
  public final Object clone() {
    return copy();
  }

  /**
   * Writes the version byte 0 and nothing else, since defaultWriteObject is not called.
   */
  private void writeObject(ObjectOutputStream s) throws IOException {
    s.writeByte(0);
  }

  /**
   * Accepts only version byte 0, the value writeObject writes; any larger version is rejected with
   * an IOException.
   */
  private void readObject(ObjectInputStream s)
        throws ClassNotFoundException, IOException {
    byte version = s.readByte();
    if (version > 0)  {
        throw new IOException("Cannot deserialize sketcher object with future version (" +
            version + ")");
    }
  }
  
  public static class Regular extends ArrowSM {
    public Regular() {
      MPolyline mpl = getPolyline();
      mpl.setArrowWidth(MPolyline.HEAD, 0.5);
      mpl.setArrowLength(MPolyline.HEAD, 0.8);
    }
    
    /**
     * The arrowhead setup is not repeated here; the copy's state comes from super(cp).
     */
    public Regular(Regular cp) {
      super(cp);
    }
    
    public ArrowSM copy() {
      return new Regular(this);
    }
    

  }
  
  public static class TwoHeaded extends ArrowSM {
    public TwoHeaded() {
      MPolyline mpl = getPolyline();
      mpl.setArrowWidth(MPolyline.HEAD, 0.5);
      mpl.setArrowLength(MPolyline.HEAD, 0.8);
      mpl.setArrowWidth(MPolyline.TAIL, 0.5);
      mpl.setArrowLength(MPolyline.TAIL, 0.8);
      // The tail gets the same 0.5 width and 0.8 length as the head, plus the ARROW_BACK_FLAG
      // flag.
      mpl.setArrowFlags(MPolyline.TAIL, MPolyline.ARROW_BACK_FLAG);
    }
    
    public TwoHeaded(TwoHeaded cp) {
      super(cp);
    }

    public ArrowSM copy() {
      return new TwoHeaded(this);
    }
    

  }
  

}
