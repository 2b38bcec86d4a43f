package beldetia.marvin.modules.smarts;

/**
 * Describes the input token stream.
 */
public class Token {
    /**
     * An integer that describes the kind of this token.
     */
    public int kind;

    /**
     * beginLine and beginColumn describe the position of the first character
     * of this token; endLine and endColumn describe the position of the
     * last character of this token. 
     */
    public int beginLine, beginColumn, endLine, endColumn;

    /**
     * The string image of the token.
     */
    public String image;

    /**
     * The next token from the input stream, or null if it has not been
     * read yet.
     */
    public Token next;

    /**
     * Not set by makeToken, so it stays null for tokens from this token manager.
     */
    public Token specialToken;

    /**
     * Returns the image.
     */
    @Override
    public String toString() {
        return image;
    }

    /**
     * Returns a new Token object for the given kind.
     */
     public static final Token newToken(int kind) {
        // Every kind gets a plain Token; the caller sets kind and image.
        switch(kind) {
        default : return new Token();
        }
    }
}
