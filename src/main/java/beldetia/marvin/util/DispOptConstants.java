/*
 * Holds shared display-option constants: bit masks and single-bit flags packed into int option
 * words, small index values stored inside those masks, and name arrays indexed by such values.
 * Most masks cover a few adjacent bits sized to their name array; the single flags sit at higher
 * bits.
 */
package beldetia.marvin.util;

public interface DispOptConstants {
  /* hydr. */
  public static final int hydrogenDisplayAllIndex = 3;
  public static final String[] hydrogenDisplayNames = new String[] {
    "off", "hetero", "heteroterm", "all" };

  /* mouse */
  public static final int mouseDragModeCount = 4;
  public static final String[] mouseDragModeNames = new String[] {
    "translate", "zoom", "rotZ", "rot3d" }; 

  /* view */
  public static final int defaultViewIndex = 3;

  /**
   * Bits 3 to 5; three bits leave room for up to eight drag modes.
   */
  public static final int mouseDragModeMask   = 0x00000038;
  /**
   * These are bit values (0x8 and 0x10), not bit positions.
   */
  public static final int labelPositionBit    = 8;
  public static final int chargeDisplayBit    = 16;

  /**
   * Covers bits 3 and 4, the same bits as labelPositionBit and chargeDisplayBit.
   */
  public static final int bondDisplayMask     = 0x00000018;
  public static final int bondFlagsMask       = 0x00000006;
  /**
   * Bits 6 and 7 hold four values, one per entry of atomColorSchemeNames.
   */
  public static final int atomColorSchemeMask = 0x000000c0;
  /**
   * These are values after extracting a masked field and shifting it down to bit 0; under
   * atomColorSchemeMask, for example, secondFlag corresponds to the bits 0x80.
   */
  public static final int noneFlag            = 0;      // inside masks
  public static final int firstFlag           = 1;      // inside masks
  public static final int secondFlag          = 2;      // inside masks
  public static final int thirdFlag           = 3;      // inside masks
  public static final String[] atomColorSchemeNames = new String[] {
    "mono", "cpk", "shapely", "group"
  };

  public static final int atomSetColoringFlag  = 0x00000100;
  public static final int showGrinvFlag        = 0x00000200;
  public static final int showAtomSymbolsFlag  = 0x00000400;
  public static final int showAtomNumbersFlag  = 0x00000800;
  public static final int showAtomMappingFlag  = 0x00001000;
  public static final int showBondLengthsFlag  = 0x00002000;

  /**
   * The atom flags use bits 0 to 13; showBondLengthsFlag 0x2000 is bit 13.
   */
  public static final int atomMaskBits         = 14;

  /**
   * Bits 14 and 15, just above the atom flag range; three of the four values are named.
   */
  public static final int chiralitySupportMask = 0x0c000;
  public static final String[] chiralitySupportNames = new String[] {
    "off", "selected", "all"
  };
  public static final int showEzFlag           = 0x10000;

  /**
   * This is 0x10 (the chargeDisplayBit value) plus bit 0.
   */
  public static final int defaultAtomFlags     = 0x11;
  /**
   * Bits 17 to 19 give up to eight values, of which displayStyleNames names five.
   */
  public static final int renderingModeMask    = 0x00e0000;
  public static final int defaultStyleNone     = 0;
  public static final int styleIndexSingle     = 1;
  public static final int styleIndexDouble     = 2;
  public static final int styleIndexTriple     = 3 ;
  public static final int styleIndexAromatic   = 4;
  public static final String[] displayStyleNames = new String[] {
    "wireframe", "wireknobs", "sticks", "ballstick", "spacefill"
  };
  public static final int shadowDisplayBits = 0x00014;
  /**
   * A single bit, bit 20, selects one of the two downWedgeNames.
   */
  public static final int downWedgeFlag     = 0x100000;
    
  /* file */
  public static final int indexOne = 1;
  public static final String[] downWedgeNames = new String[] {
    "mdl", "daylight"
  };
  public static final int fontSizeIndex = 21;
    
  /* style */
  public static final int anyBondStyleMask      = 0x600000;
  public static final int arrowNoneIndex        = 0;
  public static final int arrowFirstIndex       = 1;
  public static final int arrowSecondIndex      = 2;
  public static final String[] anyBondStyleNames = new String[] {
    "auto", "dashed", "solid"
  };

  /* additional flags */
  public static final int displayQualityBitIndex = 23;
  /**
   * Must stay equal to 1 << displayQualityBitIndex.
   */
  public static final int displayQualityFlag    = 0x00800000;

  public static final int showLonePairsFlag     = 0x01000000;
}
