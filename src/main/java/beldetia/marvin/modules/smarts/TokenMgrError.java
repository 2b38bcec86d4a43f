package beldetia.marvin.modules.smarts;

/**
 * Thrown by the SMARTS token managers on input that starts no token, or on a bad lexical state.
 */
public class TokenMgrError extends Error {
    private static final long serialVersionUID = 1L;

    /**
     * Why the error was thrown: 0 lexical error, 2 invalid lexical state.
     */
    int errorCode;

    public TokenMgrError(String message, int reason) {
        super(message);
        errorCode = reason;
    }

    /**
     * A lexical error at the given line and column: the character c (or the end of input) follows
     * the text after.
     */
    public TokenMgrError(boolean eofSeen, int lexState, int errorLine, int errorColumn,
            String errorAfter, char c, int reason) {
        this("Lexical error at line " + errorLine + ", column " + errorColumn + ".  Encountered: "
                + (eofSeen ? "<EOF> " : "\"" + ParseException.escape(String.valueOf(c)) + "\" (" + (int) c + "), ")
                + "after : \"" + ParseException.escape(errorAfter) + "\"", reason);
    }
}
