/*
 * Parses a markup string into styled segments, then lays them out with AWT fonts to measure them,
 * paint backgrounds or draw them. The constructor reads '_', '^', \italic, braces and newlines and
 * stores alternating String and Integer type entries. drawLayout walks that list, keeping separate
 * pen positions for the baseline, subscript and superscript, and returns a packed width and
 * height. The constructor stores a marked source position in slots 3 and 4 of mark. drawLayout
 * reads the same slots of selectionAndCursor to find the selected segment.
 */
package beldetia.marvin.util.painter;

import beldetia.marvin.util.GraphicsUtil;
import beldetia.marvin.util.MolPainterCommon;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Vector;

public class TextGraphics {
    /**
     * The low two bits of a segment type give its script and bit 4 marks italic. Bit 16 means a
     * line break follows the segment; 0x20 means a blank line follows.
     */
    public static final int NORMAL = 0;
    public static final int SUBSCRIPT = 1;
    public static final int SUPERSCRIPT = 2;
    public static final int SCRIPT_MASK = 3;

    /**
     * Set to false below, so drawText takes its untransformed branch.
     */
    public final static boolean debugBoxes;


    /**
     * Even indexes hold segment text; the next odd index holds that segment's Integer type.
     */
    private Vector segments;

    /**
     * Characters that extend a background box by the font descent. The array is indexed by char
     * code, so only codes below 256 are looked up.
     */
    private final static boolean[] descenderChars = new boolean[256];
    static {
        System.getProperty("java.version");
        debugBoxes = false;
        String str = "fgjpq()";
        for (int n = 0; n < str.length(); n++)
            descenderChars[str.charAt(n)] = true;
    }

    /**
     * A script marker without braces covers one character; braces extend it to a group, with
     * nesting counted. "H_2O" gives "H"(0), "2"(1), "O"(0), and "x^{10}" gives "x"(0), "10"(2).
     */
    public TextGraphics(String str, int[] mark) {
        int length = str.length();
        char[] buf = new char[length];
        int curLen = 0;
        int curScript = NORMAL;

        int braceCount = 0;
        Vector vec = new Vector();
        for (int n = 0; n < length; n++) {
            char c = str.charAt(n);
            if (c == '\n') {
                // A newline flushes the pending text with its script bits plus 16. A second
                // newline right after it is consumed and adds 0x20; curScript is left unchanged.
                int newLine = 16;
                if ((n < str.length()-1) && (str.charAt(n+1) == '\n')) {
                    newLine |= 0x20;
                    n++;
                }
                vec.addElement(new String(buf, 0, curLen));
                vec.addElement(new Integer(curScript | newLine));
                curLen = 0;
            } else {
                // Markers are read only in normal text; inside a script or italic run, '_' and '^'
                // are literal.
                if (curScript == NORMAL) {
                    if (c == '_') 
                        curScript = SUBSCRIPT;
                    if (c == '^') 
                        curScript = SUPERSCRIPT;
                    if (c == '\\') {
                        // "\italic" is 7 characters: n += 6 plus the loop increment skips them.
                        // Any other backslash stays literal.
                        if (str.substring(n).startsWith("\\italic")) {
                            curScript = 4;
                            n += 6;
                        }
                    }
                    if (curScript != NORMAL) {
                        // Pending normal text is flushed so the new run starts its own segment.
                        if (curLen > 0) {
                            vec.addElement(new String(buf, 0, curLen));
                            vec.addElement(new Integer(NORMAL));
                        }
                        curLen = 0;
                        continue;
                    }
                }
                else {
                    if (c == '{') {
                        braceCount++;
                        continue;
                    }
                    if (c == '}') {
                        braceCount--;
                        if (braceCount == 0) {
                            vec.addElement(new String(buf, 0, curLen));
                            vec.addElement(new Integer(curScript));
                            curLen = 0;
                            curScript = NORMAL;
                        }
                        continue;
                    }
                }
                // When source index mark[0] is reached, mark[3] gets the vector index this
                // segment's text will occupy and mark[4] its offset within the segment.
                if ((mark != null) && (n==mark[0])) {
                    mark[3] = vec.size();
                    mark[4] = curLen;
                }
                buf[curLen++] = c;
                // Without an open brace, the script run ends after this one character.
                if ((curScript != NORMAL) && (braceCount == 0)) {
                    vec.addElement(new String(buf, 0, curLen));
                    vec.addElement(new Integer(curScript));
                    curLen = 0;
                    curScript = NORMAL;
                }
            }
        }
        if (curLen > 0) {
            vec.addElement(new String(buf, 0, curLen));
            vec.addElement(new Integer(curScript));
        }
        segments = vec;
    }
    
    /**
     * flags 0 measures only, 1 draws the text, 2 has the painter paint a box behind each segment,
     * and 3 fills that box with the current colour.
     */
    public int drawLayout(int flags, int x, int y, 
                           Graphics g, MolPainterCommon painter,
                           double fontScale, 
                           Font plainFont, FontMetrics plainFontMetrics,
                           Font italicFont, FontMetrics italicFontMetrics,
                           Font scriptFont, FontMetrics scriptFontMetrics, 
                           int[] selectionAndCursor) {

        // Script segments shift by half the scaled script ascent, up for superscript and down for
        // subscript.
        int scriptOffs = (int) Math.round((fontScale * 
                                           scriptFontMetrics.getAscent()) / 2.0);
        int[] curX = new int[3]; // 0 - current, 1 - subscript, 2 - superscript
        curX[2] = 0;
        curX[1] = 0;
        curX[0] = 0;
        int maxX = 0;
        // Extra X displacement because of tabs 
        int tabX = 0;
        int maxY = y;
        int yinc = 0;
        
        int yc;
        for (int m = 0; m < segments.size(); m += 2) {
            String seg = (String) segments.elementAt(m);
            boolean tabFirst = false;
            // A leading tab is dropped. When measuring, the row's width is tracked in tabX;
            // otherwise all pens jump to selectionAndCursor[5], so the other modes need that
            // array.
            if ((seg.length() > 0) && (seg.charAt(0) == '\t')) {
                seg = seg.substring(1);
                if (flags == 0) 
                    tabFirst = true;
                else {
                    int extraX0 = selectionAndCursor[5];
                    curX[2] = extraX0;
                    curX[1] = extraX0;
                    curX[0] = extraX0;
                }
            }
            int type = ((Integer) 
                        segments.elementAt(m+1)).intValue();
            int sw;
            Font f;
            FontMetrics fm;
            if ((type & SCRIPT_MASK) != 0) {
                f = scriptFont;
                fm = scriptFontMetrics;
                yc = ((type & SCRIPT_MASK) == SUPERSCRIPT) ? y - scriptOffs :  y + scriptOffs;
                if (yc > maxY) 
                    maxY = yc;
            } else if ((type & 4) != 0) {
                f = italicFont;
                fm = italicFontMetrics;
                yc = y;
            } else {
                f   = plainFont;
                fm  = plainFontMetrics;
                yc  = y;
            }
            sw = (int) Math.round((fontScale*
                                   fm.stringWidth(seg)));
            int which = type & SCRIPT_MASK;
            
            if (sw > 0) {
                if ((flags == 2) || (flags == 3)) {
                    // The box spans the ascent, plus the descent if the segment holds any
                    // descender, and its top sits one ascent above yc.
                    int h = (int) Math.round(fontScale * fm.getAscent());
                    for (int n = 0; n < seg.length(); n++) {
                        char c = seg.charAt(n);
                        if ((c < descenderChars.length) && descenderChars[c]) {
                            h += (int) Math.round(fontScale * fm.getDescent());
                            break;
                        }
                    }

                    int dh = yc - (int) Math.round(fontScale*fm.getAscent());
                    if (flags == 2)
                        painter.paintBackground
                                   (g, x + curX[which], dh, sw, h);
                    else
                        g.fillRect(x + curX[which], dh, sw, h);
                }
                else if (flags == 1) {
                    g.setFont(f);
                    drawText(g, seg, x + curX[which], yc, fontScale);
                }
            }


            // Measure the marked part of the segment
            if (selectionAndCursor != null) {
                // For the marked segment, [4] is the start offset and [1] the length, clipped to
                // the segment. The start x is written to [5] and the width to [6].
                if (m == selectionAndCursor[3]) {
                    int startPos = selectionAndCursor[4];
                    int endPos   = startPos + selectionAndCursor[1];
                    if (endPos > seg.length())
                        endPos = seg.length();
                    
                    if (startPos > 0) {
                        selectionAndCursor[5] = curX[0] +
                              (int) Math.round(fontScale * 
                                               fm.stringWidth(seg.substring(0, startPos)));
                        selectionAndCursor[6] =  
                              (int) Math.round(fontScale * 
                                               fm.stringWidth(seg.substring(startPos, endPos)));
                    }
                    else {
                        selectionAndCursor[5] = curX[0];
                        if (endPos < seg.length())
                            selectionAndCursor[6] =  
                                     (int) Math.round(fontScale *
                                                      fm.stringWidth(seg.substring(0, endPos)));
                        else
                            selectionAndCursor[6] = sw;
                    }
                }
            }
            
            // Normal text moves all three pens. A script segment moves only its own pen, and the
            // baseline pen takes the further of the two script pens, so a subscript and a
            // superscript in a row stack. With "x_1^2" and widths 10, 5, 5, both scripts start at
            // 10 and the next text starts at 15.
            if (which == NORMAL) {
                curX[0] += sw;
                curX[2] = curX[0];
                curX[1] = curX[0];
            } else {
                curX[which] += sw;
                curX[0] = (curX[1] > curX[2]) ? curX[1] : curX[2];
            }
            if (curX[0] > maxX)
                maxX = curX[0];
            if (tabFirst && curX[0] > tabX)
                tabX = curX[0]; 
            
            // At a row break, y advances by the scaled ascent, plus the descent for a blank line,
            // and all pens return to the left.
            if ((type & (16 | 0x20)) != 0) {
                int rowHt = (int) Math.round(fontScale * 
                                             plainFontMetrics.getAscent());
                if ((type & 0x20) != 0)
                    rowHt += (int) Math.round(fontScale * 
                                              plainFontMetrics.getDescent());
                y += rowHt; 
                maxY = y;
                yinc += rowHt;
                curX[2] = 0;
                curX[1] = 0;
                curX[0] = 0;
            }
        }
        // When measuring, a tabbed row's width is counted from the tab column in
        // selectionAndCursor[5].
        if ((flags == 0) &&
               (selectionAndCursor != null)) {
            int tabXMax = tabX + selectionAndCursor[5];
            if (tabXMax > maxX)
                maxX = tabXMax;
        }
        
        // Width goes in the low 16 bits and the added row height above them. maxX 120 with yinc 30
        // returns 120 + 30*65536 = 1966200.
        return  maxX | (yinc << 16);
    }

    /**
     * scale is used only by the debug branch, which draws through a scaling transform and then
     * restores the previous one.
     */
    public static final void drawText(Graphics g, String s,
                                double x, double y, double scale) {
        if (debugBoxes) {
            Object t = 
                   GraphicsUtil.setAffineTransform(g, x, y, scale, 
                                                      0.0, 0.0, scale);
            GraphicsUtil.drawStringWithBackground(g, null, s, x, y);
            GraphicsUtil.setTransform(g, t); 
        } else {
            GraphicsUtil.drawStringWithBackground(g, null, s, x, y);
        }
    }
}
