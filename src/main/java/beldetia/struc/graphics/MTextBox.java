package beldetia.struc.graphics;

import beldetia.marvin.util.GraphicsUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * A rectangle whose four points frame an editable text. All own fields are transient. Only font,
 * text, fontSize, cursor, selection ends and autoSize are written by writeObject, and the line
 * layout is rebuilt from them on each paint.
 */
public class MTextBox extends MRectangle {
    private static final long serialVersionUID = -4901482378108459733L;
    
    /** The default Font of this object */
    private static final Font defaultFont;
    
    /** The initial size to be set for the default (built-in) font */
    private static final int DEFAULT_FONT_SIZE = 12;
    
    static {
    	String jver = System.getProperty("java.version");
    	String osname = System.getProperty("os.name");
    	String vendor = System.getProperty("java.vendor");
    	boolean isnetscape = vendor.equals("Netscape Communications Corporation");
    	boolean jgtvm11 =
    	    jver.startsWith("1.0") ||
    	    (isnetscape && (jver.equals("1.1.2") ||
    			    (jver.equals("1.1.5") && osname.equals("Mac OS"))));
    	// The older VMs detected above get the "Helvetica" name; all others use the logical
    	// SansSerif family.
    	String fontName = jgtvm11 ? "Helvetica" : "SansSerif";
    	
    	defaultFont = new Font(fontName, Font.PLAIN, DEFAULT_FONT_SIZE);
    }    

    /** Object-specific attributes that must be saved */
    private transient String text;
    /**
     * The Font object is not resized when fontSize changes; fontSize only enters the drawing scale
     * in paint.
     */
    private transient Font font = defaultFont;
    private transient double fontSize;
    
    /**
     * The index of the cursor within {@link #text}
     * (usually between two characters)
     */
    transient int cursorPos;
    
    /**
	 * The line of the text which the cursor is in
	 * (starting form 0)
	 */
	 transient int cursorLine;
	 
	 /**
	  * The offset of the cursor in the line it is in
	  * (starting from 0]
	  */
	 transient int cursorLineOffset;
	 
	 /**
	  * When a selection is in progress,
	  * this remembers the anchor point of selection
	  * (the other point being the cursor)
	  */
	 private transient int selectionAnchor;
	 
	 /**
	  * Row of first selected character
	  */
	 private transient int selectionStartLine;
	 /**
	  * Offset of first selected character in its line
	  */
	 private transient int selectionStartLineOffset;
	 
	 /**
	  * When a selection is in progress,
	  * this remembers the other end of the selection
	  * (the one following the cursor)
	  */
	 private transient int selectionFocus;
	 
	 /**
	  * Row of first unselected character (the one after last selected or last character)
	  */
	 private transient int selectionEndLine;
	 /**
	  * Offset of first unselected character in its line
	  */
	 private transient int selectionEndLineOffset;

    /**
     * Filled by layoutText with one String per line, keeping a trailing newline if the line had
     * one. lineOffsets holds the index in text where each line starts.
     */
    private transient Vector lines;
    private transient Vector lineOffsets;    

    /** The text height recorded at the first layout; the box is not grown from heights below it */
    private transient int cachedHeight;
    
    /**
     * The maximum width, in internal coordinates, to be used for the layout of
     * text; possibly equal to bbox width, but calculated from bbox coordinates,
     * while bbox can be modified independently. 
     */
    transient int textWidth;
    
    /** Same, cached as bbox height. */
    transient int textHeight;
    
    transient FontMetrics fontMetrics;
    
    /** Whether the layout has been calculated since last modification */
    private transient boolean layoutValid;
    
    /**
     * Whether the box will resize itself to match the size of its text.
     */
    private transient boolean autoSize;
    
    /** Whether the text needs a re-layout to be redrawn */
    transient boolean textChanged;

    
    // {{{ Constructors
    
    public MTextBox() {
    	text = "";
    	fontSize = DEFAULT_FONT_SIZE;
    	cursorPos = cursorLine = cursorLineOffset = 0;
		selectionAnchor = selectionStartLine = selectionStartLineOffset = 0;
		selectionFocus = selectionEndLineOffset = selectionEndLine = 0;
		lines = new Vector();
		lineOffsets = new Vector();
    }
    
    /**
     * Cached sizes, fontMetrics and the flags, autoSize included, keep their defaults in the copy;
     * paint recomputes the sizes.
     */
    protected MTextBox(MTextBox cc) {
    	super(cc);
    	
    	text = cc.text;
    	font = cc.font;
		fontSize = cc.fontSize;
		cursorLine = cc.cursorLine;
		cursorLineOffset = cc.cursorLineOffset;
		cursorPos = cc.cursorPos;
		
		selectionAnchor = cc.selectionAnchor;
		selectionStartLine = cc.selectionStartLine;
		selectionStartLineOffset = cc.selectionStartLineOffset;
		selectionFocus = cc.selectionFocus;
		selectionEndLineOffset = cc.selectionEndLineOffset;
		selectionEndLine = cc.selectionEndLine;
		
		// Cloned so laying out one box does not clear or extend the other's lines. The String and
		// Integer elements are immutable and can be shared.
		lines = (Vector)cc.lines.clone();
		lineOffsets = (Vector)cc.lineOffsets.clone();
    }

	   
	public Object clone() {
    	return new MTextBox(this);
    }
    
    // }}}
    
    // {{{ Layout
    
    public String getText() {
    	return text;
    }
    
    public void setText(String v) {
    	text = v;
    }
    
    int getLineCount() {
    	return lines.size();
    }
    
    String getLine(int i) {
    	return (String)lines.elementAt(i);
    }
    
    int getLineOffset(int i) {
    	return ((Integer)lineOffsets.elementAt(i)).intValue();
    }

    public void setAutoSize(boolean b) {
    	autoSize = b;
    }
    
    // }}}
    
    public boolean isEmpty() {
    	// Whitespace-only text counts as empty; drawCursor uses this to show the cursor in a
    	// selected blank box.
    	return text.trim().length() == 0;
    }
    
    public void addCdataAttributeKeys(Vector v) {
		v.addElement("text");
    }
    
    public String getAttribute(String attrName) {
		// Attributes known to the superclass take precedence, so a key it answers never reaches
		// text or fontSize here.
		String ret = super.getAttribute(attrName);
		if (ret != null) return ret;
		if (attrName.equals("text"))
	    	return EncodingUtil.escapeUnicode(text);
		else if (attrName.equals("fontSize"))
			return String.valueOf(fontSize);
		else
		    return null;
    }
    
    
    public void setAttribute(String key, String val) {
		if (key.equals("text"))
		    text = EncodingUtil.unescapeUnicode(val);
		else if (key.equals("fontSize"))
			fontSize = Double.valueOf(val).doubleValue();
		else
		    super.setAttribute(key, val);
    }

    // {{{ Cursor operations
    
    public boolean hasSelection() {
    	// A selection exists only while anchor and focus differ; unselectContents sets both to 0.
    	return selectionFocus != selectionAnchor;
    }
    
    public String getSelectedString() {
    	if (hasSelection())
    		return text.substring(getSelectionStartPos(), getSelectionEndPos());
    	else
    		return null;
    }
    
    public void deleteCharBackward() {
    	MTextBoxModule.backspace(this);
    }

    public void deleteChar() {
    	MTextBoxModule.deleteChar(this);
    }
    
    public void addChar(char ch) {
    	addString(String.valueOf(ch));
    }
    
    public void addString(String newStr) {
    	MTextBoxModule.insertString(this, newStr);
    }
    
    public int getCursorPos() {
    	return cursorPos;
    }
    
    /**
     * When extending, the anchor is fixed at the old cursor only if no selection exists yet, so
     * repeated extends move just the focus. Otherwise any selection is dropped.
     */
    public void setCursorPos(int newPos, boolean extend) {
    	if (extend) {
    		if (!hasSelection())
    			selectionAnchor = cursorPos;
    		selectionFocus = newPos;
    	} else {
    		unselectContents();
    	}
    	cursorPos = newPos;
    }
    
    public void cursorUp(boolean extend) {
    	MTextBoxModule.moveCursorUp(this, extend);
    }
    
    public void cursorDown(boolean extend) {
    	MTextBoxModule.moveCursorDown(this, extend);
    }
    
    public int getSelectionStartPos() {
    	// Focus precedes anchor when selecting backward, so start and end are the smaller and
    	// larger of the two.
    	return selectionAnchor < selectionFocus ? selectionAnchor : selectionFocus;
    }
    
    public int getSelectionEndPos() {
    	return selectionAnchor < selectionFocus ? selectionFocus : selectionAnchor;
    }
    
    // }}}

    // {{{ Painting
    
    public void setPoints(MPoint[] points) {
    	super.setPoints(points);
    	// Lets the next paint without a text change record cachedHeight afresh for the new
    	// geometry.
    	layoutValid = false;
    }
    
    public boolean hasColor() { return true; }
    
    public boolean hasBackground() { return true; }
    
    public boolean hasFace() { return true; }
    
    public void transform(CTransform3D transform, int indexstart) {
    	super.transform(transform, indexstart);

    	double sc = transform.getScale();
    	// Keeps text in proportion with a scaled box: a scale of 2 turns fontSize 12 into 24.
    	fontSize *= sc;
    }

    public void paint(Graphics g, CTransform3D clip2screen, int options,
                      Color forecolor, Color backcolor, Color hicolor) {
    	// With fontSize 12 this gives 12 * 0.616 / 144, about 0.0513, which is multiplied into the
    	// screen scale below.
    	final double textScale = 0.6160000000000001 * fontSize / 144.0;

    	final MPoint tp0 = getPoint(0);
		final MPoint tp1 = getPoint(1);
		final MPoint tp2 = getPoint(2);
		final MPoint tp3 = getPoint(3);
		DPoint3 p0 = tp0.getLocation();
		DPoint3 p1 = tp1.getLocation();
		DPoint3 p2 = tp2.getLocation();
		DPoint3 p3 = tp3.getLocation();
		
		clip2screen.transform(p0);
		clip2screen.transform(p1);
		clip2screen.transform(p2);
		clip2screen.transform(p3);

		// 0-1 vector: alphabetic characters' flow direction
		double p0x = p0.x;
		double p0y = p0.y;
		double p0z = p0.z;
		double v0x = p1.x - p0x;
		double v0y = p1.y - p0y;
		double v0z = p1.z - p0z;
		double mod0 = Math.sqrt(v0x*v0x + v0y*v0y + v0z*v0z);
		
		// 0-3 vector: flow direction in vertical
		double v1x = p3.x - p0x;
		double v1y = p3.y - p0y;
		double v1z = p3.z - p0z;
		double mod1 = Math.sqrt(v1x*v1x + v1y*v1y + v1z*v1z);

		// 1-2 vector is closed to the vertical
		// (for ignoring RECT's perspective)
		double v2x = p2.x - p1.x;
		double v2y = p2.y - p1.y;
		double v2z = p2.z - p1.z;
		double mod2 = Math.sqrt(v2x*v2x + v2y*v2y + v2z*v2z);
		
		// Fallback unit axes, used below when an edge is too short to normalize: flow along x,
		// vertical along y.
		double p0x2 = 0;
		double p0y2 = 1;
		double p0z2 = 0;
		
		double v0x2 = 1;
		double v0y2 = 0;
		double v0z2 = 0;
		
		double v1x2 = 0;
		double v1y2 = 1;
		double v1z2 = 0;
		
		// calculate font scale
		double scale = Math.abs(clip2screen.getScale() * textScale);
		
		final double sizeBase = 0.1;
		// An edge shorter than 0.1 text units on screen keeps its fallback axis instead of being
		// divided by a near-zero length.
		double textSizeLimit = sizeBase * scale;
		
		if (mod0 > textSizeLimit) {
			v0x2 = v0x / mod0;
			v0y2 = v0y / mod0;
			v0z2 = v0z / mod0;
		}
		if (mod1 > textSizeLimit) {
			v1x2 = v1x / mod1;
			v1y2 = v1y / mod1;
			v1z2 = v1z / mod1;
		}
		if (mod2 > textSizeLimit) {
			p0x2 = v2x / mod2;
			p0y2 = v2y / mod2;
			p0z2 = v2z / mod2;
		}
		
		// text must be drawn top-down, calculate it
		textHeight = (int)Math.round(Math.sqrt(v1x*v1x + v1y*v1y) / scale);
		
		// From here text is drawn in a frame with origin at p0 and axes along the 0-1 and 0-3
		// edges times scale, so the metrics of the unscaled font apply directly. The returned
		// object restores the previous transform.
		Object savedTransform = GraphicsUtil.setAffineTransform(g,
				p0x, p0y,
				scale * v0x2, scale * v0y2,
				scale * v1x2, scale * v1y2);
		
		Font savedFont = g.getFont();
		g.setFont(font);
		FontMetrics metrics = g.getFontMetrics();
		this.fontMetrics = metrics;
		int fh = metrics.getAscent();
		int fd = metrics.getDescent();

		// Needs the metrics of the font set just above, measured under the text transform.
		layoutText(metrics, p0, p1, scale);
		
		int linect = getLineCount();
		// An empty layout still reserves one line of height, so the box keeps room for the cursor.
		if (linect == 0)
			linect = 1;
		int height = linect * (fh + fd);
		
		if (textChanged || autoSize) {
			// Reads as (height changed and not below cachedHeight) or autoSize. Without autoSize
			// the box grows, and shrinks only down to the height first recorded; with autoSize it
			// is always refitted.
			if (height != textHeight && height >= cachedHeight || autoSize) {
				DPoint3 p = p1;
				// With autoSize the right edge is moved to textWidth from p0 along the flow
				// direction; otherwise the current p1 is kept.
				if (autoSize) {
					p = new DPoint3(p0);
					p.x += v0x2 * textWidth * scale;
					p.y += v0y2 * textWidth * scale;
					p.z += v0z2 * textWidth * scale;
				}
				DPoint3 newP2 = new DPoint3(p);
				DPoint3 newP3 = new DPoint3(p0);
				
				textHeight = height;
				
				// The lower corners are pushed height text units (times scale on screen) down
				// along the 1-2 and 0-3 directions.
				newP2.x += scale * height * p0x2;
				newP2.y += scale * height * p0y2;
				newP2.z += scale * height * p0z2;

				newP3.x += scale * height * v1x2;
				newP3.y += scale * height * v1y2;
				newP3.z += scale * height * v1z2;

				// The new corners were computed on screen; the inverse transform maps them back to
				// model coordinates. Point 0 is kept as it is.
				CTransform3D clip2picks = new CTransform3D(clip2screen);
				clip2picks.invert();
				
				clip2picks.transform(p);
				clip2picks.transform(newP2);
				clip2picks.transform(newP3);

				MPoint[] points = new MPoint[4];
				points[0] = tp0;
				points[1] = new MPoint(p);
				points[2] = new MPoint(newP2);
				points[3] = new MPoint(newP3);
				// Calls the superclass directly, so layoutValid is not cleared by this resize.
				super.setPoints(points);
			}
			textChanged = false;
		} else if (!layoutValid) {
			// Runs once after setPoints invalidated the layout. The current height becomes the
			// floor that later text edits grow from.
			cachedHeight = textHeight;
			layoutValid = true;
		}

		// restore earlier transform
		GraphicsUtil.setTransform(g, savedTransform);
		
		super.paint(g, clip2screen, options, forecolor, backcolor, hicolor);

		// Text is clipped to the box outline, then the text transform is set again.
		Object savedClip = GraphicsUtil.setClip(g, this.getClipObject(clip2screen));
		
		GraphicsUtil.setAffineTransform(g,
				p0x, p0y,
				scale * v0x2, scale * v0y2,
				scale * v1x2, scale * v1y2);
		
		double startx = p0x;
		double starty = p0y + fh;
		
		Color savedForeground = g.getColor();
		if (forecolor != null) g.setColor(forecolor);
		Color hiback = getBackground();
		// Without a background the highlight is the bitwise complement of the current color. Black
		// 0xFF000000 becomes 0x00FFFFFF, which Color(int) reads as opaque white.
		if (hiback == null)
			hiback = new Color(~g.getColor().getRGB());

		for (int l = 0; l < getLineCount(); l++) {
			int yOffset = l * (fh + fd);
			// Stop if the top of the line would make us draw
			// outside the bbox
			if (yOffset >= textHeight)
				break;
			String str = getLine(l);
			if (str.endsWith("\n")) // skip linefeed at line-end
				str = str.substring(0, str.length() - 1);
			// The baseline of line l lies ascent plus l full line heights below p0. With ascent 10
			// and descent 3, line 2 sits at p0.y + 36.
			double y = p0.y + fh + l * (fh + fd);
			if (hasSelection()) {
				//   drawStringWithBackground draws the background + text, if
				// the text is selected, otherwise just the text.
				if (l > selectionStartLine && l < selectionEndLine) {
					// completely in selection
					g.setColor(hiback);
					GraphicsUtil.drawStringWithBackground(g, forecolor, str, p0.x, y);
					g.setColor(forecolor);
				} else if (l == selectionStartLine) {
					// draw text before selection line, separately
					GraphicsUtil.drawStringWithBackground(g, null,
							str.substring(0, selectionStartLineOffset), p0.x, y);
					g.setColor(hiback);
					if ((selectionEndLine == selectionStartLine) &&
					    (selectionEndLineOffset <= str.length())) {
						drawTextFrom(g, forecolor, str.substring(0, selectionEndLineOffset),
								selectionStartLineOffset, p0.x, y);
						g.setColor(forecolor);
						drawTextFrom(g, null, str, selectionEndLineOffset, p0.x, y);
					} else {
						drawTextFrom(g, forecolor, str, selectionStartLineOffset, p0.x, y);
						g.setColor(forecolor);
					}
				} else if (l == selectionEndLine) {
					g.setColor(hiback);
					GraphicsUtil.drawStringWithBackground(g, forecolor,
							str.substring(0, selectionEndLineOffset), p0.x, y);
					g.setColor(forecolor);
					drawTextFrom(g, null, str, selectionEndLineOffset, p0.x, y);
				} else {
					GraphicsUtil.drawStringWithBackground(g, null, str, p0.x, y);
				}
			} else {
				GraphicsUtil.drawStringWithBackground(g, null, str, p0.x, y);
			}
		}
		
		// The cursor is drawn only when the bit with value 2 is set in options.
		if ((options & 2) != 0) {
			drawCursor(g, p0, metrics, hicolor);
		}

		// Restores what was changed above; savedTransform holds the transform from before the
		// first change.
		GraphicsUtil.setTransform(g, savedTransform);
		GraphicsUtil.setClip(g, savedClip);
		g.setColor(savedForeground);
		g.setFont(savedFont);
    }
    
    public void setSelected(boolean b) {
    	super.setSelected(b);
    }
    
    public void unselectContents() {
    	super.unselectContents();
    	selectionAnchor = selectionFocus = 0;
    }
    
    /**
    	@param string The full string (with offset 0)
    	@param start  The offset to start drawing from
    */
    private static void drawTextFrom(Graphics g, Color back,
    		String string, int start, double x, double y) {
    	FontMetrics fontMetrics = g.getFontMetrics();
    	// Measures the skipped prefix so the rest lines up: for "abcdef" from 2, "cdef" is drawn
    	// after the width of "ab".
    	if (start > 0) {
    		int width = fontMetrics.stringWidth(string.substring(0, start));
    		GraphicsUtil.drawStringWithBackground(g, back, string.substring(start), x + width, y);
    	} else {
    		GraphicsUtil.drawStringWithBackground(g, back, string, x, y);
    	}
    }
    
    private void drawCursor(Graphics g, DPoint3 loc, FontMetrics metrics, Color hicolor) {
    	// The cursor shows when a highlight color is given, or when the box is selected and blank.
    	// A negative cursorPos hides it.
    	if ((hicolor != null || (isSelected() && isEmpty())) && cursorPos >= 0) {
    		int width = 0;
    		if (cursorLineOffset > 0 && cursorLine < getLineCount()) {
    			String str = getLine(cursorLine);
    			if (str.endsWith("\n"))
    				str = str.substring(0, str.length() - 1);
    			// The offset is measured on the line without its newline.
    			width = metrics.stringWidth(str.substring(0, cursorLineOffset));
    		}
    		int baseHeight = metrics.getAscent();
    		int depth = metrics.getDescent();
    		int ypos = (baseHeight + depth) * cursorLine;
    		int x = (int)Math.round(loc.x) + width;
    		int y = (int)Math.round(loc.y) + baseHeight + ypos;
    		// A vertical stroke from descent below the baseline up to the top of the line. With
    		// ascent 10 and descent 3, the cursor on line 1 runs from loc.y + 13 to loc.y + 26.
    		g.drawLine(x, y + depth, x, y - baseHeight);
    	}
    }
    
    /**
     * Rebuilds lines and lineOffsets from text and sets textWidth in text units. Explicit newlines
     * split first. If any segment is wider than the box and autoSize is off, everything from that
     * segment on is word-wrapped by wrapLines. Cursor and selection lines and offsets are set
     * along the way.
     */
    private void layoutText(FontMetrics fontMetrics,
    		DPoint3 p0/*upper left*/, DPoint3 p1/*upper right*/, double scale) {
		double x = p1.x - p0.x;
		double y = p1.y - p0.y;
		double z = p1.z - p0.z;
		if (autoSize) {
			// width grows to fit the longest line:
			textWidth = 0;
		} else {
    		textWidth = (int)Math.round(Math.sqrt(x * x + y * y + z * z) / scale);
		}
    	
    	lines.removeAllElements();
    	lineOffsets.removeAllElements();
    	int restartpos = 0;
    	boolean toolong = false;
    	//   find explicit linebreaks and make a separate line from
		// each segment between them.
    	for (int i = 0; i < text.length(); i++) {
    		if (!toolong && text.charAt(i) == '\n') {
    			int width = fontMetrics.stringWidth(text.substring(restartpos, i));
				if (width > textWidth && !autoSize) {
					toolong = true;
					// restartpos still marks the start of the too-wide segment, which is where
					// wrapLines continues.
					break;
				}
				if (width > textWidth)
				    textWidth = width;
    			// The line keeps its newline; addLine relies on it to move a position just after
    			// it to the next line.
    			addLine(text.substring(restartpos, i + 1), restartpos, fontMetrics);
    			restartpos = i + 1;
    			//   if the breakpoint is also the cursor position (i.e. cursor
				// is at the beginning of line following the linefeed char),
				// mark this position as cursor
    			markLineStart(restartpos);
    		}
    	}
    	
    	// Empty text, or text ending in a newline, leaves no rest line here.
    	String restLine = toolong ? "" : text.substring(restartpos);
    	
    	if (!toolong && restLine.length() != 0) {
    		int width = fontMetrics.stringWidth(restLine);
			if (width > textWidth && !autoSize) {
				toolong = true;
			} else {
				if (width > textWidth)
				    textWidth = width;
				addLine(restLine, restartpos, fontMetrics);
			}
    	}
    	
    	if (toolong)
    		MTextBoxModule.wrapLines(this, restartpos, fontMetrics);
    	
    	// add empty line if text ends with a linebreak (i.e. we need cursor there)
    	if (text.endsWith("\n"))
    		addLine("", text.length(), fontMetrics);
    }
    
    /**
     * Called with the start of the line that would be added next. A cursor or selection end
     * exactly there is put at offset 0 of line getLineCount(). Later addLine calls covering the
     * position overwrite this.
     */
    void markLineStart(int restartpos) {
    	int newIndex = getLineCount();
		if (cursorPos == restartpos) {
			cursorLine = newIndex;
			cursorLineOffset = 0;
		}
		if (getSelectionStartPos() == restartpos) {
			selectionStartLine = newIndex;
			selectionStartLineOffset = 0;
		}
		if (getSelectionEndPos() == restartpos) {
			selectionEndLine = newIndex;
			selectionEndLineOffset = 0;
		}
    }
    
    /**
    	Appends a new line to the layout.
    	@param line The content of teh line
    	@param newPos The start of the line as offset in the text of the whole text box.
    */
    void addLine(String line, int newPos, FontMetrics fontMetrics) {
    	int newIndex = getLineCount();
    	// The range is inclusive at both ends, so a position on a boundary matches two lines and
    	// the later call wins. A position right after a trailing newline belongs to the next line:
    	// "ab\n" at 0 with cursorPos 3 gives the following line, offset 0.
    	if (cursorPos >= newPos && cursorPos <= newPos + line.length()) {
    		cursorLine = newIndex;
    		cursorLineOffset = cursorPos - newPos;
    		if (cursorLineOffset == line.length() && line.endsWith("\n")) {
    		    cursorLineOffset = 0;
    		    cursorLine++;
    		}
    	}
		if (getSelectionStartPos() >= newPos &&
			getSelectionStartPos() <= newPos + line.length()) {
			selectionStartLine = newIndex;
			selectionStartLineOffset = getSelectionStartPos() - newPos;
    		if (selectionStartLineOffset == line.length() && line.endsWith("\n")) {
    			selectionStartLineOffset = 0;
    			selectionStartLine++;
    		}
		}
		if (getSelectionEndPos() >= newPos &&
			getSelectionEndPos() <= newPos + line.length()) {
			selectionEndLine = newIndex;
			selectionEndLineOffset = getSelectionEndPos() - newPos;
    		if (selectionEndLineOffset == line.length() && line.endsWith("\n")) {
    			selectionEndLineOffset = 0;
    			selectionEndLine++;
    		}
		}
    	lines.addElement(line);
    	lineOffsets.addElement(new Integer(newPos));
    }
    
    public int determinePosition(DPoint3 pick, boolean allowExtend) {
    	return MTextBoxModule.determinePosition(this, pick, allowExtend);
    }

    // }}}
    
    // {{{ serialization
    
    private void writeObject(ObjectOutputStream out) throws IOException {
	// Field order here must match readObject. The version byte lets readObject reject newer
	// streams and skip fontSize for version 0.
	out.writeByte(1); // VERSION

	out.writeObject(font);
	out.writeObject(text);
	out.writeDouble(fontSize);
	out.writeInt(cursorPos);
	out.writeInt(selectionAnchor);
	out.writeInt(selectionFocus);
	
	// Bit value 1 carries autoSize; other bits are written as 0.
	int flags = 0;
	if (autoSize)
		flags |= 1;

	out.writeInt(flags);
    }

    private void readObject(ObjectInputStream in)
	throws ClassNotFoundException, IOException {
    	byte version = in.readByte();
    	if (version > 1)
    		throw new IOException("Cannot deserialize text object " + 
    				"with future version (" + version + ")");
    	
    	font = (Font)in.readObject();
    	text = (String)in.readObject();
	
    	// Version 0 streams have no fontSize, so none is read.
    	if (version > 0) {
    		fontSize = in.readDouble();
    	} else {
    		fontSize = DEFAULT_FONT_SIZE;
    	}
    	cursorPos = in.readInt();
    	selectionAnchor = in.readInt();
    	selectionFocus = in.readInt();
    	
    	int flags = in.readInt();
    	autoSize = ((flags & 1) != 0);
    	
    	// Line, selection-line and size fields are not stored; lines are rebuilt at the next
    	// paint.
    	lines = new Vector();
    	lineOffsets = new Vector();
    }
    
    // }}}
}
