/*
 * Holds the display settings shared by molecule painters: packed option bits, sizes, fonts and
 * color palettes chosen by how bright the background is. A static block expands a packed table of
 * 78 colors into light and dark pairs. It fills two-row atom, residue, sequence, atom set and bond
 * set palettes from that table, and setBackground picks one row of each. getAtomColor,
 * getAtomShades and getBondShades resolve a color per atom or bond from the option bits, through
 * cached Shades ramps that run from the background to that color. The set color tables stay shared
 * static rows until setAtomSetColor or setBondSetColor copies them, and applyColorsTo writes them
 * into a document.
 */
package beldetia.marvin.util;

import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class MolPainterCommon implements DispOptConstants, Serializable {

  private static final long serialVersionUID = 9050050555856708244L;

  public static final Font stdFont;
  private static final Font stdBoldFont;
  private static final Font stdItalicFont;
  private static final Font smallStdFont;
  private static final Font smallStdPlainFont;
  private static final Font largeStdBoldFont;

  public static final int DEFAULT_FONT_SIZE=12;
  static final int SMALL_FONT_SIZE=10;
  static final int LABEL_FONT_SIZE=10;
  public static final int LARGE_FONT_SIZE=18;

  public static final double DEFAULT_WIRE_THICKNESS = 0.064; 
  public static final double DEFAULT_STICK_THICKNESS = 0.1;
  public static final double DEFAULT_BALL_RADIUS = 0.5;
  public static final int DEFAULT_LAYER = 1;

  /**
   * Each palette has two rows: row 0 is used on dark backgrounds and row 1 on bright ones, as
   * chosen in setBackground.
   */
  private static final Color [] [] residuePalette
    = new Color[2] [35];
  private static final Color [] [] sequencePalette
    = new Color[2] [64];
  private static final Color [] [] atomPalette
    = new Color[2] [110];
  private static final Color [] [] atomSetPalette
    = new Color[2] [64];
  private static final Color [] [] bondSetPalette
    = new Color[2] [64];

  static {

    // 3 hex digits per color, light and dark variants in pairs
    String packedHexColors
      = "fff000f00f000f009000f00f0ff099fc3660c3f609fff333f66933fa096099f339ccc000f93960ff66633930609996669cf369933633c33600fcc966f069039f96c6903903f33c3360060066f66c06006036336333c33cc93c93663663666666f63f63c30c30660660963963f9ff9ff0f9093f33f3";

    // The table holds 78 entries of 3 hex digits each, and entry i is read from characters 3i to
    // 3i+2, so the packed string needs at least 234 characters.
    Color[] paletteColors = new Color [78];

    int colorInt, red, green, blue;

    for (int i = 0; i < paletteColors.length; i++) {
      colorInt = Integer.parseInt(packedHexColors.substring(3 * i, 3 * i + 3), 16);
      red = (colorInt & 0xf00) >> 8;
      green = (colorInt & 0xf0) >> 4;
      blue = colorInt & 0xf;
      // Each 4-bit channel is doubled into a full byte, e.g. a digit 0xa becomes 0xaa, so 0xfa0
      // would expand to 0xffaa00.
      paletteColors[i] = new Color((red << 20) | (red << 16) | (green << 12) | (green << 8)
                    | (blue << 4) | blue);
    } // endfor: i

    // one palette pair index per atomic number
    String atom_colors
      = "b7jif2ba1c73efc95274fgfdff9ghhhggddh748ggggggddfggggd6749kkkkkk9d2kkkkkkkkkkkkkc7k7kk67kkkkkckkkkkkkkkkkkkkkkk";

    int j;
    for (int i = 0; i < atom_colors.length(); i++) {

     j = atom_colors.charAt(i);
     // A digit or lowercase letter selects a color pair: '0'-'9' give 0-9 and 'a' (code 97, minus
     // 87) gives 10. The pair starts at twice that, so 'a' uses entries 20 and 21. Only as many
     // atomic numbers get colors as the string has characters.
     j = 2 * (j >= 97 ? j - 87 : j - 48);

     atomPalette[0][i] = paletteColors[j];
     atomPalette[1][i] = paletteColors[j + 1];
    }

    for (int i = 0; i < sequencePalette[0].length; i++) {
      // Since 78 is even, 2i mod 78 is even and at most 76, so j + 1 stays in range; sequence slot
      // 39 wraps to pair 0, and i = 40 gives j = 2.
      j = 2 * i % paletteColors.length;
      sequencePalette[0][i] = paletteColors[j];
      sequencePalette[1][i] = paletteColors[j + 1];
    }

    // The loop starts at 1, so slot 0 of both rows stays null. With no document color,
    // getAtomSetColor then returns null for set 0, getAtomColor falls through to the color scheme,
    // and applyColorsTo skips it.
    for (int i = 1; i < atomSetPalette[0].length; i++) {
      j = 2 * i % paletteColors.length;
      atomSetPalette[0][i] = paletteColors[j];
      atomSetPalette[1][i] = paletteColors[j + 1];
    }

    for (int i = 1; i < bondSetPalette[0].length; i++) {
      j = 2 * i % paletteColors.length;
      bondSetPalette[0][i] = paletteColors[j];
      bondSetPalette[1][i] = paletteColors[j + 1];
    }

    String residueIndexes
        = "Baacc88CCBBBBl38mdno0pqrstuvwxyzABB";

    for (int i = 0; i < residueIndexes.length(); i++) {
      char c = residueIndexes.charAt(i);
      int index;

      // Digits map to 0-9, lowercase to 10-35 and uppercase to 36-61; twice the index plus one
      // must stay below 78, so the index must be under 39.
      if (c >= 'a' && c <= 'z') {
        index = c - 'a' + 10;
      }
      else if (c >= 'A' && c <= 'Z') {
        index = c - 'A' + 36;
      }
      else {
        index = c - '0';
      }

      j = 2 * index;
      residuePalette[0][i] = paletteColors[j];
      residuePalette[1][i] = paletteColors[j + 1];
    }

    // create fonts; old Java versions use Helvetica instead of SansSerif

    String javaVersion = System.getProperty("java.version");
    String family;

    if (javaVersion.startsWith("1.0") || javaVersion.equals("1.1.2")) {
      family = "Helvetica";
    }
    else {
      family = "SansSerif";
    }

    stdFont = new Font(family, Font.PLAIN, DEFAULT_FONT_SIZE);
    stdBoldFont = new Font(family, Font.BOLD, DEFAULT_FONT_SIZE); 
    stdItalicFont = new Font(family, Font.ITALIC, DEFAULT_FONT_SIZE);
    smallStdFont = new Font(family, Font.PLAIN, SMALL_FONT_SIZE);
    smallStdPlainFont = new Font(family, Font.PLAIN, LABEL_FONT_SIZE);

    largeStdBoldFont = new Font(family, Font.BOLD, LARGE_FONT_SIZE);
  }

  /**
   * Start as the shared static fonts; setFonts replaces them with new fonts of another family at
   * the same sizes.
   */
  private Font plainFont, boldFont, italicFont, smallFont, smallPlainFont,
               largeBoldFont;

  private Color background = null, foreground, annotationColor,
    highlightColor, selectionColor, auxColor;

  /**
   * Used only by paintBackground; as a transient field it is not serialized and is null after
   * deserialization, which brings back the plain fill.
   */
  private transient Object callbackTarget = null;
  private Color callbackColor = null;

  // Field names are kept for serialization: repaintNeeded backs isSketching, drawLabels
  // isValenceErrorVisible and useShadows isReactionErrorVisible.
  private boolean repaintNeeded = false;
  private boolean drawLabels = true;
  private boolean useShadows = true;

  private Color[] atomColors;
  /**
   * Maps a Color to its Shades ramp; rebuilt lazily by getShadesFor and dropped by setBackground.
   */
  private transient Hashtable shadesCache = null;
  private Color[] residueColors;
  private Color[] sequenceColors;
  private Color[] atomSetColors;
  private Color[] bondSetColors;

  /**
   * Transient, so after deserialization runThreedim reloads its module, and getSpacefillImage
   * returns null until runSpacefill runs again.
   */
  private transient MarvinModule spacefillModule = null;
  private transient MarvinModule threedimModule = null;

  // Field names are kept for serialization: bondLength backs getBondWidth, bondWidth
  // getWireThickness, wedgeWidth getStickThickness and spaceFillFactor getBallRadius.
  private double bondLength = 0.18D;
  private double spaceFillFactor = DEFAULT_BALL_RADIUS;
  private double bondWidth = DEFAULT_WIRE_THICKNESS;
  private double wedgeWidth = DEFAULT_STICK_THICKNESS;

  private boolean smoothLines = true;
  // Backs isBondsOnly; the name is kept for serialization.
  private boolean highlightSelection = false;

  Vector overlayItems = new Vector();
  Vector labelItems = new Vector();

  // scratch space
  DPoint3[] scratchPoints;
  double[] scratchValues;
  double[] scratchVector;

  StringBuffer textBuffer = new StringBuffer();


  /**
   * Bit fields: 0-1 implicit hydrogen mode, 2 show hydrogens, 6-7 color scheme, 8 atom set
   * coloring, 9 graph invariant labels, 10 atom symbols in 3D, 11 atom numbers, 12 atom mapping,
   * 14-15 R/S (chirality) labels, 16 E/Z labels, 17-19 rendering mode, 20 down-wedge convention
   * (mdl/daylight), 21-22 any-bond style, 23 display quality (antialiasing), 24 lone pairs.
   */
  private int options;
  /**
   * Bit n set hides layer n, as read by isLayerVisible.
   */
  public long hiddenLayers;

  public MolPainterCommon() {

    // 8388950 is 0x800156: implicit hydrogen mode index 2, show hydrogens (bit 2), color scheme 1
    // (bits 6-7), atom set coloring (bit 8), rendering mode 0 and display quality 1 (bit 23), with
    // bit 4 also set.
    options = 8388950;
    hiddenLayers = 0;

    plainFont = stdFont;
    boldFont = stdBoldFont;
    italicFont = stdItalicFont;
    smallFont = smallStdFont;
    smallPlainFont = smallStdPlainFont;
    largeBoldFont = largeStdBoldFont;

    atomSetColors = atomSetPalette[0];
    bondSetColors = bondSetPalette[0];

    residueColors = residuePalette[0];
    sequenceColors = sequencePalette[0];

    // Runs after the set tables point at row 0, because setBackground swaps them only while they
    // still point at a shared row; background is still null here, so neither early return fires.
    setBackground(Color.white);

    scratchPoints = new DPoint3[5];
    scratchValues = new double[4];
    scratchVector = new double[3];

    // Each slot gets its own DPoint3, so no element of the scratch array is null.
    for (int i = 0; i < scratchPoints.length; i++) {
      scratchPoints[i] = new DPoint3();
    }
  }

  public Color getBackground() {
    return background;
  }

  public Color getForeground() {
    return foreground;
  }

  public synchronized void setBackground(Color bkgr) {

    Color object = background;

    // Same object, including both null: nothing to recompute.
    if (object == bkgr) {
      return;
    }

    if (object != null && object.equals(bkgr)) {
      // indexOf gives -1 when the name is absent, so the product is positive if both classes
      // contain ThemeBrush or neither does. An equal color then returns early, and only when
      // exactly one side is a ThemeBrush (product negative) are colors recomputed.
      if (bkgr.getClass().toString().indexOf("ThemeBrush")
              * object.getClass().toString().indexOf("ThemeBrush") > 0) {
        return; // no change in color scheme
      }
    }

    background = bkgr;

    Color[] oldAtomSetColors;
    Color[] oldBondSetColors;

    // isBrightColor is true for a channel sum of at least 384, e.g. white (765). That branch uses a
    // black foreground and the row 1 palettes; the other uses a white foreground and row 0.
    if (isBrightColor(bkgr)) {

      foreground = Color.black;

      highlightColor = Color.magenta;
      selectionColor = Color.blue;
      annotationColor = Color.yellow;
      auxColor = Color.green;

      atomColors = atomPalette[1];
      oldAtomSetColors = atomSetPalette[1];
      oldBondSetColors = bondSetPalette[1];

      residueColors = residuePalette[1];
      sequenceColors = sequencePalette[1];
    }
    else {

      foreground = Color.white;

      highlightColor = Color.orange;
      selectionColor = Color.blue;
      annotationColor = Color.darkGray;
      auxColor = Color.blue;

      atomColors = atomPalette[0];
      oldAtomSetColors = atomSetPalette[0];
      oldBondSetColors = bondSetPalette[0];

      residueColors = residuePalette[0];
      sequenceColors = sequencePalette[0];
    }

    // colors change with background
    shadesCache = null;

    // The shades cache was just dropped because each ramp starts at the background color. A set
    // table is swapped only if it is still a shared row, so a private copy made by setAtomSetColor
    // keeps its custom colors across background changes.
    if (atomSetColors == atomSetPalette[0]
            || atomSetColors == atomSetPalette[1]) {
      atomSetColors = oldAtomSetColors;
    }

    if (bondSetColors == bondSetPalette[0]
            || bondSetColors == bondSetPalette[1]) {
      bondSetColors = oldBondSetColors;
    }
  } // end: setBackground()

  public Color getAnnotationColor() {
    return annotationColor;
  }

  public Color getHighlightColor() {
    return highlightColor;
  }

  Color getAuxColor() {
    return auxColor;
  }

  public Color getSelectionColor() {
    return selectionColor;
  }

  public static Color getPaletteColor(int colorIndex, boolean lowerTone) {

    // lowerTone selects row 0, the row used on dark backgrounds; an index past the row end falls
    // back to slot 0.
    Color[] rowColors = atomPalette[lowerTone ? 0 : 1];

    if (colorIndex >= rowColors.length) {
      colorIndex = 0;
    }

    return rowColors[colorIndex];
  }

  public Color getAtomColor(MolAtom atom, MDocument mdoc) {

    if (atom == null) {
      // A null atom gets the slot 0 color of the current atom row.
      return atomColors[0];
    }

    if (isAtomSetColoring()) { // try custom colors

      // With atom set coloring on, a non-null set color wins over every scheme; getAtomSetColor
      // returns null only for a set slot with no color, such as set 0 without a document color.
      Color customColor = getAtomSetColor(atom.getSetSeq(), mdoc);
      if (customColor != null) return customColor;
    } // endif: isAtomSetColoring()

    // Bits 6-7 pick the scheme: 1 colors by atomic number, 2 by residue type, 3 by residue
    // sequence, and 0 uses slot 0 for every atom.
    int scheme = (options & 0xc0) >> 6;

    if (scheme == 1) {
      int atno = atom.getAtno();
      return atomColors[atno < atomColors.length ? atno : 0];
    }

    if (scheme == 2) {
      int resiType = atom.getResidueType();
      return residueColors[ resiType < residueColors.length
                            ? resiType : 0];
    }

    if (scheme == 3) {
      int seqno = atom.getResidueSeq();
      // The sequence number wraps around the table, e.g. 70 % 64 gives slot 6.
      return sequenceColors[ seqno % sequenceColors.length];
    }

    return atomColors[0];
  }

  public Color getAtomSetColor(int setSeq, MDocument mdoc) {

    Color sc = null;

    if (mdoc != null) sc = mdoc.getAtomSetColor(setSeq);

    // A document color for the set takes priority; otherwise the index wraps the table, e.g. set
    // 65 uses slot 1.
    return sc != null ? sc : atomSetColors[setSeq % atomSetColors.length];
  }

  public synchronized void setAtomSetColor(int setSeq, Color color) {

    // ensure non-const
    Color[] originator = atomSetColors;

    // Copy-on-write: the static palette rows are shared by every instance, so they are copied
    // before the first write and later writes go to the private copy.
    if (originator == atomSetPalette[0]
            || originator == atomSetPalette[1]) {

      Color[] colorTable = new Color [originator.length];

      System.arraycopy(originator, 0, colorTable, 0, colorTable.length);

      originator = colorTable;
      atomSetColors = colorTable;
    }

    // setSeq must be below the table length of 64, or the store throws
    // ArrayIndexOutOfBoundsException.
    originator[setSeq] = color;
  }

  public Color getBondSetColor(int setSeq, MDocument mdoc) {

    Color sc = null;

    if (mdoc != null) sc = mdoc.getBondSetColor(setSeq);

    return sc != null ? sc : bondSetColors[setSeq % bondSetColors.length];
  }

  public synchronized void setBondSetColor(int setSeq, Color color) {

    // ensure non-const
    Color[] originator = bondSetColors;

    if (originator == bondSetPalette[0]
            || originator == bondSetPalette[1]) {

      Color[] colorTable = new Color [originator.length];

      System.arraycopy(originator, 0, colorTable, 0, colorTable.length);

      originator = colorTable;
      bondSetColors = colorTable;
    }

    originator[setSeq] = color;
  }

  private Shades getShadesFor(Color atomColor) {

    if (shadesCache == null) {
      shadesCache = new Hashtable();
    }

    Shades shades = (Shades) shadesCache.get(atomColor);

    if (shades == null) {
      // Shades takes the end color first, so the ramp runs over 64 steps from the background at
      // position 0 to the atom color at 1. The cache key uses Color.equals, so equal colors share
      // one ramp.
      shades = new Shades(atomColor, background, 64);
      shadesCache.put(atomColor, shades);
    }

    return shades;
  }

  public Shades getAtomShades(MolAtom atom, MDocument mdoc) {

    return getShadesFor(getAtomColor(atom, mdoc));
  }

  public Shades getBondShades(MolBond bond, MDocument mdoc) {

    // A bond set color wins when set coloring is on; otherwise a null bond gets slot 0 and any
    // other bond takes the shades of its first atom.
    if (isAtomSetColoring() && bond != null) {
      Color customColor = getBondSetColor(bond.getSetSeq(), mdoc);
      if (customColor != null) return getShadesFor(customColor);
    }

    if (bond == null) return getShadesFor(atomColors[0]);

    return getAtomShades(bond.getAtom1(), mdoc);
  }

  public int getRenderingModeIndex() {
    // Bits 17-19 hold the rendering mode index, 0-7.
    return (options & 0xe0000) >> 17;
  }

  public boolean isSketching() {
    return repaintNeeded;
  }

  public void setSketching(boolean value) {
    repaintNeeded = value;
  }

  public void setBondsOnly(boolean value) {
    highlightSelection = value;
  }

  public boolean isBondsOnly() {
    return highlightSelection;
  }

  public double getBondWidth() {
    return bondLength;
  }

  /**
  *
  * Recreates all fonts with the family of the given font.
  *
  */
  public void setFonts(Font font) {

    String family = GraphicsUtil.getFontFamily(font);

    plainFont = new Font(family, Font.PLAIN, DEFAULT_FONT_SIZE);
    boldFont = new Font(family, Font.BOLD, DEFAULT_FONT_SIZE);
    italicFont = new Font(family, Font.ITALIC, DEFAULT_FONT_SIZE);
    smallFont = new Font(family, Font.PLAIN, SMALL_FONT_SIZE);
    smallPlainFont = new Font(family, Font.PLAIN, LABEL_FONT_SIZE);
    largeBoldFont = new Font(family, Font.BOLD, LARGE_FONT_SIZE);
  }

  public Font getPlainFont() { return plainFont; }
  public Font getBoldFont() { return boldFont; }
  public Font getItalicFont() { return italicFont; }
  public Font getSmallFont() { return smallFont; }
  public Font getSmallPlainFont() { return smallPlainFont; }
  public Font getLargeBoldFont() { return largeBoldFont; }

  public void setBondWidth(double bl) {
    bondLength = bl;
  }

  public double getWireThickness() { 
    return bondWidth; 
  }

  public void setWireThickness(double value) { 
    bondWidth = value; 
  }

  public double getStickThickness() { 
    return wedgeWidth; 
  }

  public void setStickThickness(double value) { 
    wedgeWidth = value; 
  }

  public double getBallRadius() { 
    return spaceFillFactor; 
  }

  public void setBallRadius(double value) { 
    spaceFillFactor = value; 
  }

  public int getOptions() {
    return options;
  }

  public void setOptions(int value) {
    options = value;
  }

  public synchronized void setOptionBits(int bits, int mask) {
    setOptions((options & ~mask) | (bits & mask));
  }

  public boolean isAtomSymbolsVisible() {
    return (options & 0x400) != 0;
  }

  public boolean isSimpleRendering() {
    // Mode indexes 0, 1 and 2 count as simple.
    return ((options & 0xe0000) >> 17)
            <= 2;
  }

  public boolean isShowHydrogens() {
    return (options & 4) == 4;
  }

  public boolean isAtomVisible(MolAtom atom) {
    // The conditional has lower precedence than ||, so this is true for any non-hydrogen and for
    // hydrogens only while bit 2 is set.
    return atom.getAtno() != 1
          || (options & 4) != 0 ? true : false;
  }

  public boolean isBondVisible(MolBond bond) {
    MolAtom atom1 = bond.getAtom1(), atom2 = bond.getAtom2();
    return isAtomVisible(bond.getAtom1()) && isAtomVisible(bond.getAtom2())
            ? true : false;
  }

  public String getImplicitHydrogenMode() {
    // Bits 0-1 index the hydrogen display names directly, with no shift.
    return hydrogenDisplayNames [options & 3];
  }

  public void setImplicitHydrogenMode(String mode) {
    int bits = implicitHydrogenModeIndex(mode);
    synchronized (this) {
      options = (options & ~3) | bits;
    }
  }

  public void setCallback(Color bkgrnd, Object target) {
    callbackTarget = target;
    callbackColor = bkgrnd;
  }

  public String getColorScheme() {
    return atomColorSchemeNames[(options & 0xc0)
            >> 6];
  }

  public void setColorScheme(String name) {

    // A name found in the scheme table stores its index in bits 6-7 and leaves bit 8 as it is.
    for (int i = atomColorSchemeNames.length - 1; i >= 0; i--) {
      if (name.equals(atomColorSchemeNames[i])) {
        synchronized (this) {
          options = (options & ~0xc0)
                    | (i << 6);
        }
        return;
      }
    }

    // "atomset" clears the scheme bits to 0 and sets bit 8, so atoms whose set has no color fall
    // back to slot 0 of the atom row.
    if (name.equals("atomset")) {
      options = (options & ~0xc0)
                | 0x100;
      return;
    }

    // Any other name throws, and options stay unchanged.
    throw new IllegalArgumentException("setColorScheme(\"" + name
                                       + "\"): bad argument");

  }

  public boolean isAtomSetColoring() {
    return (options & 0x100) != 0;
  }

  public synchronized void setAtomSetColoring(boolean value) {
    if (value) {
      options |= 0x100;
    }
    else {
      options &= ~0x100;
    }
  }

  public String getRenderingMode() {
    return displayStyleNames[ (options & 0xe0000)
                              >> 17];
  }

  public void setRenderingMode(String mode) {
    int bits = renderingModeBits(mode);
    synchronized (this) {
      options = (options & ~0xe0000) | bits;
    }
  }

  public int getDisplayQuality() {
    return (options & 0x800000) >> 23;
  }

  public synchronized void setDisplayQuality(int modeCode) {
    // modeCode must be 0 or 1. It is not masked, so 2 would set bit 24 (lone pairs) and leave
    // bit 23 clear.
    options = (options & ~0x800000) | (modeCode << 23);
  }

  public synchronized String getDownWedge() {
    return downWedgeNames[ (options & 0x100000)
                              >> 20];
  }

  public void setDownWedge(String mode) {

    int nameIndex = downWedgeNames.length - 1;

    // The search stops at index 0 without comparing it, so an unknown name selects index 0 instead
    // of throwing.
    while (nameIndex > 0 && !mode.equals(downWedgeNames[nameIndex])) {
      nameIndex--;
    }

    synchronized (this) {
      options = (options & ~0x100000)
                | (nameIndex << 20);
    }
  }

  public boolean isReactionErrorVisible() {
    return useShadows;
  }

  public void setReactionErrorVisible(boolean value) {
    useShadows = value;
  }

/**
* Are valence errors marked? Painters mark them only while sketching (isSketching).
*/
  public boolean isValenceErrorVisible() {
    return drawLabels;
  }

  public void setValenceErrorVisible(boolean value) {
    drawLabels = value;
  }

  public boolean isAtomNumbersVisible() {
    return (options & 0x800) != 0;
  }

  public synchronized void setAtomNumbersVisible(boolean value) {
    options = value ? options | 0x800 : options & ~0x800;
  }

  public boolean isAtomMappingVisible() {
    return (options & 0x1000) != 0;
  }

  public synchronized void setAtomMappingVisible(boolean value) {
    options = value ? options | 0x1000 : options & ~0x1000;
  }

  public boolean isLonePairsVisible() {
    return (options & 0x1000000) != 0;
  }

  public synchronized void setLonePairsVisible(boolean value) {
    options = value ? options | 0x1000000 : options & ~0x1000000;
  }

  public boolean isGrinvVisible() {
    return (options & 0x200) != 0;
  }

  public synchronized void setGrinvVisible(boolean value) {
    options = value ? options | 0x200 : options & ~0x200;
  }

  public String getAnyBondStyle() {
    return anyBondStyleNames [(options & 0x600000) >> 21];
  }

  public void setAnyBondStyle(String style) {
    int bits = anyBondStyleBits(style);
    synchronized (this) {
      options = (options & ~0x600000) | bits;
    }
  }

  public boolean isLayerVisible(int nlayer) {
    // The shift binds tighter than &, so this tests bit nlayer, e.g. hiddenLayers 2 hides layer 1
    // only.
    return ((hiddenLayers & 1L << nlayer) == 0);
  }

  public int getChiralitySupport() {
    return (options & 0xc000) >> 14;
  }

  public synchronized void setChiralitySupport(int mode) {
    // mode must be 0-3; larger values spill upward, e.g. 4 sets bit 16, E/Z labels.
    options = (options & ~0xc000) | (mode << 14);
  }

  public boolean isEzVisible() {
    return (options & 0x10000) != 0;
  }

  public boolean isSmoothLines() {
    return smoothLines;
  }

  public void setSmoothLines(boolean value) {
    smoothLines = value;
  }

  synchronized void runSpacefill(double scale) {
    int renderingCode = getRenderingModeIndex();

    // The module is loaded on every call, unlike in runThreedim. Rendering index 3 multiplies the
    // scale by the ball radius (spaceFillFactor), e.g. 40 * 0.5 = 20.
    spacefillModule = (MarvinModule)
                     MarvinModule.load("Spacefill", null);

    spacefillModule.modfunc(new Object [] {
      background,
      foreground,
      this,
      new Double(renderingCode == 3
                 ? scale * spaceFillFactor : scale)} );
  }

  Image getSpacefillImage(MolAtom atom, MoleculeGraph mol, double scale) {

    // Only on this Java version under Windows is the module rerun before each image request;
    // elsewhere the module from the last runSpacefill call is used.
    if (System.getProperty("java.version").equals("1.4.1_01")
       && System.getProperty("os.name").indexOf("Windows") != -1) {
      runSpacefill(scale);
    }

    // Null until runSpacefill has run on this instance.
    return spacefillModule != null
      ? (Image) spacefillModule.getSomething(new Object [] { atom, mol })
      : null;
  }

  synchronized void runThreedim(MoleculeGraph mol, DPoint3[] points,
                                int mode, Object[] serialData) {
    // Loaded once per instance and reused on later calls.
    if (threedimModule == null) {
      threedimModule = (MarvinModule)
                       MarvinModule.load("Threedim", null);
    }

    threedimModule.modfunc(new Object[] {mol, points, new Integer(mode),
        serialData});
  }

  public void paintBackground(Graphics g, int x, int y,
                              int width, int height) {

    // Without both a target and a color, the rectangle is filled with the current background.
    if (callbackTarget == null || callbackColor == null) {
      g.setColor(getBackground());
      g.fillRect(x, y, width, height);
      return;
    }

    Image image;

    if (callbackTarget instanceof Component) {

      // The image is created at the requested size and filled with the callback color.
      image = ((Component) callbackTarget).createImage(width, height);
      Graphics g2 = image.getGraphics();
      g2.setColor(callbackColor);
      g2.fillRect(0, 0, width, height);
      g2.dispose();
    }
    else {

      CallbackIface callback = (CallbackIface)callbackTarget;

      // The callback receives the size and the ARGB int of the color, and its returned object is
      // used as the image.
      image = (Image) callback.callback(null, new Object[] {
          new Dimension(width, height),
          new Integer(callbackColor.getRGB())});
    }

    // The image is drawn scaled to the target rectangle.
    g.drawImage(image, x, y, width, height, null);
  }

  public void applyGraphicsHints(Graphics g, boolean defaultAA) {

    // The > binds tighter than the boolean &, so antialiasing is on only when defaultAA is true
    // and bit 23 is set.
    boolean antialiasOn = defaultAA & ((options & 0x800000)
                                       >> 23) > 0;
    GraphicsUtil.setAntialias(g, antialiasOn);
  }

  public static boolean isBrightColor(Color color) {
    // A channel sum of exactly 384 counts as bright, e.g. gray (128, 128, 128).
    return color.getRed() + color.getGreen() + color.getBlue() >= 384;
  }

  public static int implicitHydrogenModeIndex(String value)
          throws IllegalArgumentException {

    for (int i = 0; i < hydrogenDisplayNames.length; i++) {
      if (hydrogenDisplayNames[i].equals(value)) return i;
    }

    throw new IllegalArgumentException("Illegal implicitH argument \""
                                       + value + "\"");
  }

  public static int anyBondStyleBits(String style)
          throws IllegalArgumentException {

    for (int i = 0; i < anyBondStyleNames.length; i++) {
      if (anyBondStyleNames[i].equals(style)) {
        // The name index shifted into bits 21-22.
        return i << 21;
      }
    }

    throw new IllegalArgumentException("Illegal anyBond style \""
                                       + style + "\"");
  }

  public static int renderingModeBits(String styleName) throws IllegalArgumentException {

    // Searched from the last name down; an unknown name throws IllegalArgumentException.
    for (int i = displayStyleNames.length - 1; i >= 0; i--) {
      if (styleName.equals(displayStyleNames[i])) {
        return i << 17;
      }
    }

    throw new IllegalArgumentException("Illegal rendering mode \""
                                       + styleName + "\"");
  }

  public static int downWedgeBits(Object styleName) {

    for (int i = 0; i < downWedgeNames.length; i++) {
      if (downWedgeNames[i].equals(styleName)) {
        // The mask keeps only bit 20, so only indexes 0 and 1 are distinct; a higher index gives
        // 0, the same as an unknown name.
        return i << 20 & 0x100000;
      }
    }

    return 0;
  }

  public void applyColorsTo(Molecule mol) {

    MDocument mdoc = mol.getDocument();

    // With no document and no atom or bond sets there is nothing to color; otherwise a new
    // MDocument wrapping the molecule receives the colors.
    if (mdoc == null) {

      if (!mol.hasAtomSet() && !mol.hasBondSet()) {
        return; //no change
      }

      mdoc = new MDocument(mol); // substitute new target
    }

    Color palColor;

    for (int i = 0; i < atomSetColors.length; i++) {

      palColor = atomSetColors[i];

      // Only sets the document reports as -1 get a palette color, so colors already there are
      // kept; null slots are skipped, and the 0xffffff mask drops the alpha byte.
      if (palColor != null && mdoc.getAtomSetRGB(i) == -1) {
        mdoc.setAtomSetRGB(i, palColor.getRGB() & 0xffffff);
      }
    }

    // and bond sets in similar way
    for (int i = 0; i < bondSetColors.length; i++) {

      palColor = bondSetColors[i];

      if (palColor != null && mdoc.getBondSetRGB(i) == -1) {
        mdoc.setBondSetRGB(i, palColor.getRGB() & 0xffffff);
      }
    }
  }
} // end: MolPainterCommon
