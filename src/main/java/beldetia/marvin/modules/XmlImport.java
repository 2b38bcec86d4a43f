/*
 * Reads XML-like markup one token at a time for subclasses that walk elements themselves.
 * scanToken splits the current line into tokens. readToken joins a double-quoted run into one
 * token and drops the quotes. readTag uses it to skip the XML declaration, comments, "<!" blocks
 * and text, and returns the next element name. It also sets the closing and open flags, the
 * attribute table and an end offset. A subclass calls reset first, then readTag and the attribute,
 * text and closing helpers; all of them move the same line and pos cursor, so they must be called
 * in document order.
 */
package beldetia.marvin.modules;

import beldetia.formats.PositionedInputStream;
import beldetia.marvin.util.text.EncodingUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public abstract class XmlImport {
    /**
     * Characters that end a name token, indexed by char code below 256: everything except ASCII
     * letters, digits and the listed punctuation. Space, tab and newline among them are skipped,
     * and most others become one-char tokens, so '>' and '"' split names. '=' is in the list, so
     * it splits only while inAttributes is set, and codes of 256 and up never break.
     */
    private static final boolean [] NAME_BREAK = new boolean[256];
    protected PositionedInputStream input;
    /**
     * Set once the first "<?xml" declaration has been consumed; only that declaration is searched
     * for an encoding.
     */
    private boolean declRead;
    /**
     * closing and open describe the last tag returned by readTag: an end tag sets closing only, a
     * start tag with content sets neither, and a self-closing tag sets both.
     */
    private boolean closing;
    private boolean open;
    private boolean inAttributes;
    /**
     * File offset where line starts, so lineStart plus an index into line gives a file offset.
     */
    private long lineStart;
    private long endOffset;
    /**
     * File offset of the first char of the latest token whose start was recorded.
     */
    private long tokenStart;
    /**
     * Index in line of the next char to scan; once it passes the end, the next input line is
     * loaded.
     */
    private int pos;
    /**
     * Current input line with "\n" appended, or null before the first read.
     */
    private String line;
    /**
     * Attributes of the last start tag as read: quotes removed, entity references left undecoded.
     */
    private Properties attributes = new Properties();

    static {
        for(int i = 0; i < 256; i++) {
            if ((i < 97 || i > 122) && (i < 65 || i > 90) && 
                    (i < 48 || i > 57)
                    && "*\\/!?+-%$^=.,_#()[]{}:~|".indexOf(i) < 0
            ) {
                NAME_BREAK[i] = true;
            }
        }
    }

    /**
     * Must be called before any token is read. The attributes and the closing and open flags keep
     * their old values until the next tag is read.
     */
    protected void reset(PositionedInputStream input) {
        this.input = input;
        line = null;
        lineStart = 0;
        pos = 0;
        tokenStart = 0;
        declRead = false;
    }

    /**
     * Like getAttribute, but with entity references decoded, so a stored "a&amp;b" gives "a&b".
     */
    protected String getDecodedAttribute(String key) {
        String ret = getAttribute(key);
        return ret != null ? decodeEntities(ret) : null;
    }

    protected String getAttribute(String key) {
        return attributes.getProperty(key);
    }

    /**
     * Returns null when the attribute is absent or not a decimal int; one leading '+' is stripped
     * first, so "+12" gives 12 and "1.5" gives null.
     */
    protected Integer getIntAttribute(String key) {
        String s = getAttribute(key);
        if (s != null) {
            try {
                if (s.startsWith("+")) {
                    s = s.substring(1);
                }
                return Integer.valueOf(s);
            } catch (NumberFormatException ex) {}
        }
        return null;
    }

    /**
     * Values already in props under the same key are replaced.
     */
    protected void copyAttributes(Properties props) {
        Enumeration en = this.attributes.keys();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            props.put(key, decodeEntities(
                    attributes.getProperty(key)));
        }
    }

    protected long getEndOffset() { return endOffset; }
    protected boolean isClosing() { return closing; }
    protected boolean isOpen() { return open; }

    /**
     * Assumes the start tag named tag has just been read and had content. A nested start tag with
     * content is skipped by recursion, self-closing tags are ignored, and text is dropped by
     * readTag. An end tag with another name, or end of input, throws.
     */
    protected void skipToEndTag(String tag) throws IOException {
        while (true) {
            String tag2 = readTag();
            if (tag2 == null) {
                throw new IOException("unexpected end of file");
            }
            if (!isClosing()) {
                skipToEndTag(tag2);
                continue;
            }
            if (isOpen()) {
                continue;
            }
            if (!tag2.equals(tag)) {
                throw new IOException(
                        "unexpected tag closing");
            }
            break;
        }
    }

    /**
     * Returns the name of the next start or end tag, or null at end of input; any other token,
     * such as text, is discarded on the way.
     */
    protected String readTag() throws IOException {
        while (true) {
            String t = readToken();
            if (t == null) {
                return null;
            }
            // Inside the declaration, "encoding=" arrives as one token, because '=' does not split
            // outside attributes. The quoted value that follows is passed to input.setEncoding.
            if (!declRead && t.equals("<?xml")) {
                while (true) {
                    String s = readToken();
                    if (s == null) {
                        break;
                    }
                    if (s.equalsIgnoreCase("encoding=")) {
                        s = readToken();
                        if (s == null) {
                            break;
                        }
                        input.setEncoding(s);
                    }
                    if (s.equals(">")) {
                        break;
                    }
                }
                declRead =  true;
                continue;
            }

            // Comments are skipped token by token up to "-->", which scanToken returns as its own
            // token even when it is glued to text.
            if (t.startsWith("<!--")) {
                while (true) {
                    String tk = readToken();
                    if (tk == null || tk.equals("-->")) {
                        break;
                    }
                }
                continue;
            }

            // Any other "<!" construct is skipped up to the first ">" token.
            if (t.startsWith("<!")) {
                while (true) {
                    String tk = readToken();
                    if (tk == null || tk.equals(">")) {
                        break;
                    }
                }
                continue;
            }

            // endOffset becomes the offset of the first non-whitespace char after '>' on the same
            // line, or the line end if there is none. Example: if the line "</a>  <b>" starts at
            // offset 100, pos is 4 after '>', and the scan stops at '<' at index 6, giving 106.
            if (t.startsWith("</")) {
                closing = true;
                open = false;
                if (!">".equals(readToken())) {
                    throw new IOException(
                            "'>' expected");
                }
                endOffset = lineStart + line.length();
                for (int i = this.pos; i < line.length(); i++) {
                    char ch = line.charAt(i);
                    if (ch != ' ' &&
                            ch != '\t' &&
                            ch != '\n' &&
                            ch != '\r') {
                        endOffset = lineStart + i;
                        break;
                    }
                }
                return t.substring(2);
            }

            // endOffset is the offset of the tag's '<', taken from tokenStart before the
            // attributes are scanned. parseAttributes returns true only for a tag ending in '>',
            // which gives the flag values described at closing.
            if (t.startsWith("<")) {
                endOffset = tokenStart;
                t = t.substring(1);
                boolean multi = parseAttributes(t);
                closing = !multi;
                open = !multi;
                return t;
            }
        }
    }

    /**
     * Reads key = value pairs until ">" (returns true), or "/>" or end of input (returns false).
     * '=' splits tokens here, so id="x" yields "id", "=", "x". An unquoted value is taken as it
     * is, and a repeated key keeps its last value. The finally block turns '=' splitting off even
     * when a missing '=' or value throws.
     */
    protected boolean parseAttributes(String tag) throws IOException {
        attributes.clear();
        inAttributes = true;
        boolean ret;
        try {
            while (true) {
                String key = readToken();
                if (key == null) {
                    ret = false;
                    break;
                }
                if (key.equals(">")) {
                    ret = true;
                    break;
                }
                if (key.equals("/>")) {
                    ret = false;
                    break;
                }
                if (!"=".equals(readToken())) {
                    throw new IOException(
                            "Bad <" + tag + " " + key + "=...> syntax" +
                            ", = missing");
                }
                String value = readToken();
                if (value == null) {
                    throw new IOException(
                            "Bad <" + tag + " " + key + "=...> syntax" +
                            ", value missing");
                }
                attributes.put(key, value);
            }
        } finally {
            inAttributes = false;
        }
        return ret;
    }

    /**
     * The very next token must be "</" + tag, followed by '>'. The '>' is read before the name is
     * compared. endOffset is then the offset just past '>', without the whitespace skip that
     * readTag does.
     */
    protected void closeElement(String tag) throws IOException {
        String t = readToken();
        if (t == null) {
            throw new IOException("Premature end of file");
        }
        if (t.startsWith("</")) {
            expectTagEnd(tag);
            if (!t.equals("</" + tag)) {
                throw new IOException("Bad <" + tag + "> closing " +
                        t +  ">");
            }
            endOffset = lineStart + pos;
        } else {
            throw new IOException(
                    "Closing tag expected for <" + tag +
                    ">, not " + t);
        }
    }

    protected void expectTagEnd(String tag) throws IOException {
        String t = readToken();
        if (t == null) {
            throw new IOException("Premature end of file");
        }
        if (!t.equals(">")) {
            throw new IOException("Bad <" + tag + "> closing");
        }
    }

    /**
     * Named entities that decodeEntities replaces; any other name is copied unchanged.
     */
    private static final Properties ENTS = new Properties();
    static {
        ENTS.put("&gt;", ">");
        ENTS.put("&lt;", "<");
        ENTS.put("&amp;", "&");
    }

    /**
     * Returns "" when the next char on the current line is a '<' that does not start "<![CDATA[",
     * meaning no text comes before the next tag. Otherwise it returns one token as readToken
     * splits it, or a whole CDATA section, passed through EncodingUtil.unescapeUnicode; entities
     * are not decoded here. When pos is at the line end, the check is skipped and the token comes
     * from the next line.
     */
    protected String readText() throws IOException {
        if (pos < line.length() && line.charAt(pos) == '<' &&
                (line.length() < pos + 9 ||
                !line.substring(pos, pos + 9).equals("<![CDATA["))) {
            return "";
        } else {
            // After "<![CDATA[", pos sits just past the marker, which is where readCData starts
            // reading.
            String s = readToken();
            if (s.equals("<![CDATA[")) {
                s = readCData();
            }
            return EncodingUtil.unescapeUnicode(s);
        }
    }


    /**
     * Returns the next non-empty token, or null at end of input; the empty tokens scanToken gives
     * at line ends are skipped. A '"' starts a quoted value: quoted scans are joined up to the
     * closing quote, across lines, each keeping its "\n". The result may contain spaces or be
     * empty. End of input inside quotes returns what was gathered.
     */
    protected String readToken() throws IOException {
        while (true) {
            String token = scanToken(false);
            if (token == null) {
                return null;
            }
            if (!token.equals("\"")) {
                if (token.length() != 0) {
                    return token;
                }
                continue;
            }
            StringBuffer sb = new StringBuffer();
            String s;
            while ((s = scanToken(true)) != null && !s.equals("\"")) {
                sb.append(s);
            }
            return sb.toString();
        }
    }

    /**
     * Returns the next raw token, or null at end of input. When the current line is used up, the
     * next input line is loaded and "\n" is appended. A token that reaches the line end is
     * returned as it is, possibly empty, and most token starts record their offset in tokenStart.
     */
    private String scanToken(boolean dquoted) throws IOException {
        if (line == null || pos >= line.length()) {
            pos = 0;
            lineStart = input.getFilePointer();
            line = input.readLine();
            if (line == null) {
                return null;
            }
            line = line + "\n";
        }
        StringBuffer token = new StringBuffer();
        while (true) {
            if (pos >= line.length()) {
                return token.toString();
            }
            char ch = line.charAt(pos++);
            // Inside quotes only '"' ends the token, so spaces and break chars are kept; a '&'
            // reference is still copied whole up to its ';'.
            if (dquoted) {
                if (ch == '"') {
                    if (token.length() == 0) {
                        tokenStart = lineStart + pos - 1;
                        return "\"";
                    }
                    --pos;
                    break;
                }
                if (token.length() == 0) {
                    tokenStart = lineStart + pos - 1;
                }
                if (ch == '&') {
                    int end = line.indexOf(';', pos);
                    if (end >= pos) {
                        token.append(line.substring(pos - 1, end + 1));
                        pos = end + 1;
                        continue;
                    }
                    token.append(ch);
                    continue;
                }
                token.append(ch);
                continue;
            } else if (ch == '&') {
                int end = line.indexOf(';', pos);
                if (end >= pos) {
                    token.append(line.substring(pos - 1, end + 1));
                    pos = end + 1;
                    continue;
                }
                token.append(ch);
                continue;
            } else if (ch == '<') {
                // '<' only starts a token. At a token start it begins a tag name or yields the
                // whole "<![CDATA[" marker; otherwise pos steps back so it ends the pending token.
                if ( // ![CDATA[
                    token.length() == 0 && line.length() > pos + 7 &&
                    line.charAt(pos + 0) == '!' &&
                    line.charAt(pos + 1) == '[' &&
                    line.charAt(pos + 2) == 'C' &&
                    line.charAt(pos + 3) == 'D' &&
                    line.charAt(pos + 4) == 'A' &&
                    line.charAt(pos + 5) == 'T' &&
                    line.charAt(pos + 6) == 'A' &&
                    line.charAt(pos + 7) == '['
                ) {
                    pos += 8;
                    return "<![CDATA[";
                }
                if (token.length() == 0) {
                    tokenStart = lineStart + pos - 1;
                    token.append(ch);
                    continue;
                }
                --pos;
                break;
            } else if (ch == '>' &&
                    token.toString().endsWith("--")) {
                // A lone "--" before '>' becomes "-->". A longer token such as "a--" is returned
                // as "a", and pos steps back over "-->" so the next call returns "-->".
                if (token.length() == 2) {
                    token.append(ch);  //  -->
                    return token.toString();
                }
                pos -= 3;
                return token.toString().substring(0,
                        token.length() - 2);  //  --
            } else if (ch == '>' && token.length() == 1 &&
                    token.charAt(0) == '/') {
                // A lone '/' followed by '>' forms the "/>" token that ends an empty element.
                token.append(ch);
                return token.toString();
            } else if (ch == '>' && token.length() > 1 &&
                    token.charAt(token.length() - 1) == '/') {
                // For "<br/>" this returns "<br" and rewinds 2 chars, so the next call yields "/>".
                pos -= 2;
                return token.substring(0, token.length() - 1);
            }
            // Space, tab and newline end a pending token and are dropped. Any other break char is
            // returned alone when nothing is pending; otherwise pos steps back so it starts the
            // next call.
            if (ch < 256 && NAME_BREAK[ch] || ch == '=' && inAttributes) {
                if ("\040\t\n".indexOf(ch) >= 0) {
                    if (token.length() != 0) {
                        return token.toString();
                    }
                    continue;
                } else {
                    if (token.length() == 0) {
                        tokenStart = lineStart + pos - 1;
                        return String.valueOf(ch);
                    }
                    --pos;
                    break;
                }
            }
            if (token.length() == 0) {
                tokenStart = lineStart + pos - 1;
            }
            token.append(ch);
        }
        return token.toString();
    }

    /**
     * Decodes decimal "&#NN;" references and the names in ENTS. A reference that fails to parse,
     * such as a hex one, or an unknown name is copied unchanged. Example: "a&#65;&lt;" gives
     * "aA<".
     */
    protected static String decodeEntities(String s) {
        if (s.indexOf('&') < 0)  {
            return s;
        }
        StringBuffer in = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '&') {
                // The ';' may be far away: in "a & b;" the name "& b;" is not in ENTS, so the text
                // is copied as it is.
                int semicolonIndex = s.indexOf(';', i + 1);
                if (semicolonIndex >= 0) {
                    if (s.charAt(i + 1) == '#') {
                        try {
                            // A decimal reference becomes the char with that code, truncated to 16
                            // bits by the cast. If parsing fails, ch stays '&' and i is unchanged,
                            // so the reference text is copied char by char.
                            ch = (char) Integer.parseInt(
                                    s.substring(i + 2, semicolonIndex));
                            i = semicolonIndex;
                        } catch (NumberFormatException ex) {}
                    } else {
                        String entity = s.substring(i,
                                semicolonIndex + 1);
                        String rep = ENTS.getProperty(entity);
                        if (rep != null) {
                            // Leaves i on the ';' before the loop's i++. This works only because
                            // every replacement is one char; for "&amp;", i moves by 4.
                            i += entity.length() - rep.length();
                            in.append(rep);
                            continue;
                        }
                    }
                }
            }
            in.append(ch);
        }
        return in.toString();
    }

    /**
     * Reads up to "]]>" across lines. A "]]>" followed directly by "]]&gt;" puts a literal "]]>"
     * in the text, and if "<![CDATA[" comes next the section continues. End of input returns what
     * was read.
     */
    private String readCData() throws IOException {
        StringBuffer ret = new StringBuffer();
        while (true) {
            int p = line.indexOf("]]>", pos);
            if (p >= 0) {
                // Text up to "]]>" is kept, and pos moves past the marker so tokenizing resumes
                // after the section.
                ret.append(line.substring(pos, p));
                p += 3;
                pos = p;
                while (true) { // Quoted CDATA end, ]]&gt;
                    if (line.length() >= p + 6 &&
                            line.substring(p, p + 6).equals("]]&gt;")) {
                        p += 6;
                        pos = p;
                        ret.append("]]>");
                        // New CDATA
                        if (line.length() >= p + 9 &&
                                line.substring(p, p + 9).equals("<![CDATA[")) {
                            p += 9;
                            pos = p;
                            break;
                        }
                        continue;
                    }
                    return ret.toString(); // End of CDATA
                }
                continue;
            }
            ret.append(line.substring(pos));
            // lineStart follows each new line so that lineStart + pos still gives file offsets
            // after the section.
            lineStart = input.getFilePointer();
            line = input.readLine();
            if (line != null) {
                line = line + "\n";
                pos = 0;
            } else {
                return ret.toString();
            }
        }
    }
}
