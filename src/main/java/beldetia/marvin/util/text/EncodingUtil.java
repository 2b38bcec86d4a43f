package beldetia.marvin.util.text;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

public class EncodingUtil {

    /**
     * Returns the encoding declared in the xml prolog of the input text.
     * @param text
     * @return encoding name, or null if none is declared
     */
    public static String getXmlEncoding(String text) {
        text = text.trim();
        String textLC = text.toLowerCase();
        // Matching is case-insensitive on the lowercased copy, but the returned name keeps its
        // original case.
        if (textLC.startsWith("<?xml ")) {
            int prologEnd = textLC.indexOf("?>");
            if (prologEnd >= 0) {
                textLC = textLC.substring(0, prologEnd);
                text = text.substring(0, prologEnd);
                int start = textLC.indexOf("encoding=");
                if (start >= 0) {
                    // Skips the 9 chars of "encoding=".
                    start += 9;
                    // Quotes and whitespace are delimiters, so encoding="UTF-8" yields UTF-8;
                    // "encoding =" with spaces is not recognised.
                    StringTokenizer st = new StringTokenizer(text.substring(start), "\"' \t\n\r");
                    return st.hasMoreTokens() ? st.nextToken() : null;
                }
            }
        }
        return null;
    }

    /**
     * when content-type charset is specified in xml prolog of input text, converts text to bytes using this charset
     * @param text
     * @return bytes of text
     * @throws UnsupportedEncodingException
     */
    public static byte[] toEncodedBytes(String text) throws UnsupportedEncodingException {
        String charset = getXmlEncoding(text);
        // Without a declared encoding the platform default charset is used.
        return charset == null ? text.getBytes() : text.getBytes(charset);
    }

    /**
     * replaces every non-ASCII character with \\uffff form and doubles backslashes
     * @param s
     * @return string consisting only of ASCII chars
     */
     public static String escapeUnicode(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                // Backslashes are doubled so that unescapeUnicode can tell a literal backslash
                // followed by 'u' from an escape.
                sb.append("\\\\");
            } else {
                if (c != (c&127)) {
                    sb.append("\\u");
                    String hs = "000" + Integer.toString(c, 16);
                    sb.append(hs.substring(hs.length()-4));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    /**
     * replaces valid \\uffff sequences with the original character and doubled backslashes with single ones
     * @return with nonASCII characters restored
     */
    public static String unescapeUnicode(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i+1 < s.length()) {
                char c2 = s.charAt(i+1);
                if (c2 == '\\') {
                    sb.append('\\');
                    ++i;
                    continue;
                } else if (c2 == 'u' && i+2 <= s.length()-4) {
                    String hs = s.substring(i+2, i+6);
                    try {
                        int ci = Integer.parseInt(hs, 16);
                        sb.append((char)ci);
                        // Adding 5 plus the loop increment skips the whole 6-char sequence.
                        i = i + 5;
                        continue;
                    } catch (NumberFormatException e) {
                    }
                }
            }
            // A backslash that starts no valid escape, including one whose hex digits fail to
            // parse, is copied as is.
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Decodes a string prefixed with "@javascript-escape-encoded@" whose characters are encoded in %NN form.
     * Strings without this prefix are returned unchanged.
     * @param str
     * @return decoded str, or null on a decode error
     */
    public static String decodeJavascriptEscaped(String str) {
        if (str != null && str.startsWith("@javascript-escape-encoded@")) {
            // Drops the 27-char prefix.
            str = str.substring(27);
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if (c != '%') {
                    sb.append(c);
                } else {
                    try {
                        // Exactly two hex digits follow '%', e.g. "%41" gives 'A'; i += 2 skips
                        // them.
                        sb.append((char)Integer.parseInt(str.substring(i+1, i+3), 16));
                        i = i+2;
                    } catch (NumberFormatException e) {
                        // decode error
                        return null;
                    } catch (StringIndexOutOfBoundsException e) {
                        // decode error
                        return null;
                    }
                }
            }
            str = sb.toString();
        }
        return str;
    }
}
