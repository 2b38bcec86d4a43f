package beldetia.marvin.modules.smarts;

/**
 * Thrown by the SMARTS parsers when the tokens do not fit the grammar.
 */
public class ParseException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The last token consumed; its next token is the one that failed. Null when the exception was
     * created without token information.
     */
    public Token currentToken;

    /**
     * The token kind sequences that would have been accepted.
     */
    public int[][] expectedTokenSequences;

    /**
     * Token images indexed by kind, for the message.
     */
    public String[] tokenImage;

    public ParseException() {
    }

    public ParseException(String message) {
        super(message);
    }

    public ParseException(Token currentToken, int[][] expectedTokenSequences, String[] tokenImage) {
        this.currentToken = currentToken;
        this.expectedTokenSequences = expectedTokenSequences;
        this.tokenImage = tokenImage;
    }

    /**
     * Without token information this is the plain message. Otherwise it names the token found,
     * its position and the tokens expected there.
     */
    public String getMessage() {
        if (currentToken == null) {
            return super.getMessage();
        }
        StringBuffer expected = new StringBuffer();
        int maxSize = 0;
        for (int i = 0; i < expectedTokenSequences.length; i++) {
            int[] seq = expectedTokenSequences[i];
            maxSize = Math.max(maxSize, seq.length);
            expected.append("\n    ");
            for (int j = 0; j < seq.length; j++) {
                expected.append(tokenImage[seq[j]]).append(' ');
            }
        }
        StringBuffer msg = new StringBuffer("Encountered \"");
        Token tok = currentToken.next;
        for (int i = 0; i < Math.max(maxSize, 1) && tok != null; i++) {
            if (i != 0) {
                msg.append(' ');
            }
            if (tok.kind == 0) {
                msg.append(tokenImage[0]);
                break;
            }
            msg.append(escape(tok.image));
            tok = tok.next;
        }
        msg.append("\" at line ").append(currentToken.next.beginLine)
            .append(", column ").append(currentToken.next.beginColumn).append('.');
        if (expectedTokenSequences.length > 0) {
            msg.append(expectedTokenSequences.length == 1 ? "\nWas expecting:" : "\nWas expecting one of:");
            msg.append(expected);
        }
        return msg.toString();
    }

    /**
     * Escapes control characters, quotes and backslashes for a message.
     */
    static String escape(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\b': b.append("\\b"); break;
                case '\t': b.append("\\t"); break;
                case '\n': b.append("\\n"); break;
                case '\f': b.append("\\f"); break;
                case '\r': b.append("\\r"); break;
                case '"': b.append("\\\""); break;
                case '\'': b.append("\\'"); break;
                case '\\': b.append("\\\\"); break;
                default:
                    if (c < 0x20 || c > 0x7e) {
                        String hex = "0000" + Integer.toString(c, 16);
                        b.append("\\u").append(hex.substring(hex.length() - 4));
                    } else {
                        b.append(c);
                    }
            }
        }
        return b.toString();
    }
}
