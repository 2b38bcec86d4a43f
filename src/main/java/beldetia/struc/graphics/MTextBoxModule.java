package beldetia.struc.graphics;

import beldetia.struc.DPoint3;

import java.awt.FontMetrics;

/**
  	Helper class for realizing some more complex text editing operations:
  <UL>
  <LI>inserting/deleting text
  <LI>moving the cursor
  <LI>determining cursor position from screen coordinates
  </UL>
*/
class MTextBoxModule {

	/**
	  	Divides lines that don't fit into the text box width,
	  and adds info about word wrapping into the text box.
	*/
	//  NOTE: this does NOT take html tags into account.
	static void wrapLines(MTextBox textBox, int brkoffs, FontMetrics fontMetrics) {
            // Greedy wrap from brkoffs. Each line keeps its trailing whitespace or newline, and
            // every line goes through addLine so the cursor and selection get their line and
            // offset. If "ab" fits but "abc" does not, "abcd" with no spaces becomes "ab" and
            // "cd".
            String str = textBox.getText();
            
            // text of the current line up to and including its last fitting whitespace
            String freespace = null;
            // position to continue after freespace
            int freespaceEnd = -1;
            for (int i = brkoffs; i < str.length(); i++) {
                    char next = str.charAt(i);
                    String substr = str.substring(brkoffs,i + 1);
                    if (next == '\n') {
                            // restart from newline so its end gets registered
                            textBox.addLine(substr, brkoffs, fontMetrics);
                            brkoffs = i + 1;
                            freespace = null;
                    } else if (fontMetrics.stringWidth(substr) > textBox.textWidth) {
                            //  start a new line (and make the breaking point the current one if
                            // can specify it easily).
                            if (next == ' ' || next == '\t') {
                                    // trailing whitespace may overhang, so it ends this line
                                    textBox.addLine(substr, brkoffs, fontMetrics);
                                    brkoffs = i + 1;
                                    freespace = null;
                            } else if (freespace != null) {
                                    textBox.addLine(freespace, brkoffs, fontMetrics);
                                    brkoffs = freespaceEnd;
                                    freespace = null;
                            } else {
                                    //  the only case when decides to chop a word
                                    // into two parts for fitting surrounding little space
                                    textBox.addLine(str.substring(brkoffs, i), brkoffs, fontMetrics);
                                    //  (here the following char isn't included in the
                                    // new line, we already store it to concatenate with the next part)
                                    brkoffs = i;
                            }
                    } else if ((next == ' ' || next == '\t') && i > brkoffs) {
                            // we just might start a new line from here
                            freespace = substr;
                            freespaceEnd = i + 1;
                    }
                    //  the same as in MTextBox.layoutText, for cursor alignment
                    // with internal representation
                    textBox.markLineStart(brkoffs);
            }
            // Text after the last break, with no newline, forms the final line.
            if (brkoffs < str.length())
                    textBox.addLine(str.substring(brkoffs), brkoffs, fontMetrics);
	}
	
	/**
	 * Replaces the selection, or inserts at the cursor, and puts the cursor after the new text. An
	 * empty string with a selection just deletes it. textChanged makes the next paint refit the
	 * box.
	 */
	static void insertString(MTextBox tb, String newString) {
    	String str = tb.getText();
    	int cursor = tb.cursorPos;

		int startpos = tb.getSelectionStartPos();
		int endpos = tb.getSelectionEndPos();
		
		if (tb.hasSelection()) {
    		tb.setText(str.substring(0, startpos) + newString + str.substring(endpos));
    		tb.cursorPos = startpos + newString.length();
    		tb.unselectContents();
    	}  else if (cursor == str.length()) {
    		tb.setText(str + newString);
    		tb.cursorPos += newString.length();
    	} else {
    		tb.setText(str.substring(0, cursor) + newString + str.substring(cursor));
    		tb.cursorPos += newString.length();
    	}
    	tb.textChanged = true;
    }   

    static void backspace(MTextBox tb) {
    	int cursor = tb.cursorPos;
      
    	// A selection is deleted as a whole, as with a forward delete. At position 0 with no
    	// selection nothing changes.
    	if (tb.hasSelection()) {
    		deleteChar(tb);
    		tb.textChanged = true;
    	} else if (cursor > 0) {
    		String str = tb.getText();
    		tb.setText(str.substring(0, cursor - 1) + str.substring(cursor));
    		tb.cursorPos--;
    		tb.textChanged = true;
    	}
    }
    
    /**
     * deletes the character from text box that follows the cursor.
     */
    static void deleteChar(MTextBox tb) {
    	String str = tb.getText();
    	int cursor = tb.cursorPos;
		int startpos = tb.getSelectionStartPos();
		int endpos = tb.getSelectionEndPos();
      
		if (tb.hasSelection()) {
    		tb.setText(str.substring(0, startpos) + str.substring(endpos));
    		//  the cursor must be set before the selection is cleared
    		tb.cursorPos = tb.getSelectionStartPos();
    		tb.unselectContents();
			tb.textChanged = true;
    	} else if (cursor < str.length()) {
    		String pre = str.substring(0, cursor);
    		String post = cursor + 1 < str.length() ?
    			str.substring(cursor + 1) : "";
    		tb.setText(pre + post);
    		tb.textChanged = true;
    	}
    }
    
    /**
     * Move cursor one line higher, if it is at a valid character position
     * in target line.
     */
    static void moveCursorUp(MTextBox tb, boolean extendSelection) {
    	int cursorOffs = tb.cursorLineOffset;
    	
		// Does nothing on the first line.
		if (tb.cursorLine > 0) {
    		tb.cursorLine--;
    		String line = tb.getLine(tb.cursorLine);
    		int pos = tb.cursorPos - cursorOffs;
    		//  if the new line is shorter than cursorOffs, the cursor
			// is put at its end (before its linefeed)
    		int len = line.length();
    		if (line.endsWith("\n"))
    			len--;
    		if (cursorOffs > len) {
    			tb.cursorLineOffset = line.length() - 1;
    			pos--;
    		} else
    			pos -= line.length() - cursorOffs;
    		tb.setCursorPos(pos, extendSelection);
    	}
    }
    
    static void moveCursorDown(MTextBox tb, boolean extendSelection) {
			
		int cursorOffs = tb.cursorLineOffset;
    	
		// Does nothing on the last line.
		if (tb.cursorLine < tb.getLineCount() - 1) {
    		String line = tb.getLine(tb.cursorLine);
    		tb.cursorLine++;
    		// the conversion to internal text position is made orienting
    		// by current number of characters from line start
    		int pos = tb.cursorPos + line.length() - cursorOffs;
    		line = tb.getLine(tb.cursorLine);
			int len = line.length();
			if (line.endsWith("\n")) // don't count newline
				len--;
    		// The offset is clamped to the line length without its newline.
    		if (cursorOffs > len) {
    			cursorOffs = len;
    			tb.cursorLineOffset = len;
    		}
    		pos += cursorOffs;
    		tb.setCursorPos(pos, extendSelection);
    	}
    }

	/**
	  	Get the text box's text content offset from the point
	  clicked at the given <tt>pick</tt>.
    @return the character before which to place the cursor in the text.
    */
    static int determinePosition(MTextBox tb, DPoint3 pick3, boolean allowExtend) {
    	// Relies on textWidth, textHeight and fontMetrics from the last paint.
    	int width = tb.textWidth;
    	int height = tb.textHeight;
    	FontMetrics fm = tb.fontMetrics;
    	
    	DPoint3 p0 = tb.getPoint(0).getLocation();
    	DPoint3 p1 = tb.getPoint(1).getLocation();
    	tb.getPoint(2).getLocation();
    	DPoint3 p3 = tb.getPoint(3).getLocation();
    	
    	// 0-1 vector: direction of character flow
    	double v0x = p1.x - p0.x;
    	double v0y = p1.y - p0.y;
    	double v0z = p1.z - p0.z;
    	double mod0 = Math.sqrt(v0x*v0x + v0y*v0y + v0z*v0z);
    	// A degenerate box yields -1.
    	if (mod0 == 0)
    		return -1;
    	double ex0 = v0x / mod0;
    	double ey0 = v0y / mod0;
    	double ez0 = v0z / mod0;
    	
		// 0-3 vector: vertical character direction
    	double v1x = p3.x - p0.x;
    	double v1y = p3.y - p0.y;
    	double v1z = p3.z - p0.z;
    	double mod1 = Math.sqrt(v1x*v1x + v1y*v1y + v1z*v1z);
    	if (mod1 == 0)
    		return -1;
    	double ex1 = v1x / mod1;
    	double ey1 = v1y / mod1;
    	double ez1 = v1z / mod1;
    	
    	double dx = pick3.x - p0.x;
    	double dy = pick3.y - p0.y;
    	double dz = pick3.z - p0.z;
    	double alongtext = ex0 * dx + ey0 * dy + ez0 * dz;
    	double inline = ex1 * dx + ey1 * dy + ez1 * dz;
    	double cross = ex0 * ex1 + ey0 * ey1 + ez0 * ez1;
    	// Removes the part of each projection shared through the angle between the edges. cross is
    	// 0 for a right-angled box, which leaves plain projections.
    	double alongcross = (alongtext - cross * inline) / (1 - cross * cross);
    	double inrow = (inline - cross * alongtext) / (1 - cross * cross);
    	// Fractions of the edge lengths scaled to text units: half the 0-1 edge with textWidth 200
    	// gives x 100.
    	int x = (int)Math.round(width * (alongcross / mod0));
    	int y = (int)Math.round(height * (inrow / mod1));
    	// Points outside the box are refused unless allowExtend; charIndexAt is then always asked
    	// to clamp.
    	if (!allowExtend &&
    			(x < 0 || x >= width || y < 0 || y >= height))
    		return -1;
    	else
    		return charIndexAt(tb, x, y, true, fm);
    }

    /**
    * Returns the char index of the character that the point falls on.
    * @see MTextBox#determinePosition(DPoint3, boolean)
    */
    private static int charIndexAt(MTextBox tb, int x, int y, boolean allowExtend, FontMetrics fontMetrics) {
    	int lineHeight = fontMetrics.getAscent() + fontMetrics.getDescent();
    	// Row in whole line heights: with ascent 10 and descent 3, y 27 is row 2.
    	int row = y / lineHeight;
    	int numLines = tb.getLineCount();
    	if (numLines == 0) {
    		return -1;
    	}
    	if (row < 0) {
    		if (allowExtend)
    			row = 0;
    		else
    			return -1;
    	}
    	if (row >= numLines) {
    		if (allowExtend)
    			row = numLines - 1;
    		else
    			return -1;
    	}
    	String srow = tb.getLine(row);
    	// A trailing space or newline is dropped, so a click past a wrapped line's end lands
    	// before it.
    	if (srow.endsWith(" ") || srow.endsWith("\n"))
    		srow = srow.substring(0, srow.length() - 1);

    	int rowStartPos = tb.getLineOffset(row);
    	if (x < 0)
    		return allowExtend ? rowStartPos : -1;

    	int chlow = 0;
    	// Returns index i-1 when x falls inside the i-th character, so the cursor goes before it.
    	// With widths 7 and 14 for "a" and "ab", x 10 gives rowStartPos + 1.
    	for (int i = 1; i <= srow.length(); i++) {
    		int chhigh = fontMetrics.stringWidth(srow.substring(0, i));
    		if (x >= chlow && x < chhigh) {
    			return rowStartPos + i - 1;
    		}
    		chlow = chhigh;
    	}
    	// past the end of the line
    	return rowStartPos + srow.length();
    }
	
}
