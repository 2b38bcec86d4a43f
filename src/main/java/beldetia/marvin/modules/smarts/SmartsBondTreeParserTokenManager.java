/*
 * Splits a character stream into bond-expression tokens. getNextToken skips whitespace and starts
 * a token, matchPunctuation maps the first character to a kind, and matchAfterSlash reads one more
 * character to tell "/" from "/?" and "\" from "\?". makeToken then wraps the kind with its text
 * and position. An IOException from beginToken yields an end-of-input token of kind 0, and a
 * character with no kind raises TokenMgrError.
 */
package beldetia.marvin.modules.smarts;

import java.io.IOException;
import java.io.PrintStream;

public class SmartsBondTreeParserTokenManager implements SmartsBondTreeParserConstants {
    
    public PrintStream debugStream;
    static final int[] noInts;
    /**
     * Fixed text for each token kind; a null entry would make makeToken use the matched text
     * instead.
     */
    public static final String[] tokenImages;
    public static final String[] lexStateNames;
    /**
     * Bit k set means getNextToken returns a matched kind k; 1048545 has bit 0 and bits 5 through
     * 19 set.
     */
    static final long[] skipSet;
    static final long[] moreSet;
    protected SimpleCharStream inputStream;
    private final int[] roundState;
    private final int[] stateSet;
    protected char currentChar;
    int lexState;
    int initialLexState;
    int newStateCount;
    int round;
    int matchedPos;
    int matchedKind;
    
    public void setDebugStream(final PrintStream debugStream) {
        this.debugStream = debugStream;
    }
    
    /**
     * Records the kind and the index of its last character within the token, and returns the
     * number of characters read.
     */
    private final int recordMatch(final int pos, final int kind) {
        matchedKind = kind;
        matchedPos = pos;
        return pos + 1;
    }
    
    /**
     * Maps the first character of the token to a kind; when nothing matches, it returns 1 with
     * matchedKind left untouched, which getNextToken treats as a lexical error.
     */
    private final int matchPunctuation() {
        switch (currentChar) {
            case '-': {
                return this.recordMatch(0, 5);
            }
            case '/': {
                matchedKind = 6;
                return this.matchAfterSlash(256L);
            }
            case '\\': {
                matchedKind = 7;
                return this.matchAfterSlash(512L);
            }
            case '=': {
                return this.recordMatch(0, 10);
            }
            case '#': {
                return this.recordMatch(0, 11);
            }
            case ':': {
                return this.recordMatch(0, 12);
            }
            case '~': {
                return this.recordMatch(0, 13);
            }
            case '@': {
                return this.recordMatch(0, 14);
            }
            case '&': {
                return this.recordMatch(0, 15);
            }
            case ';': {
                return this.recordMatch(0, 16);
            }
            case ',': {
                return this.recordMatch(0, 17);
            }
            case '!': {
                return this.recordMatch(0, 18);
            }
            case ']': {
                return this.recordMatch(0, 19);
            }
            default: {
                return 1;
            }
        }
    }
    
    /**
     * Reads one more character. With '?' and the matching mask bit (0x100 for kind 8, 0x200 for
     * kind 9), it records the two-character kind at position 1 and returns 2. Otherwise it also
     * returns 2 and keeps the single-character kind, and getNextToken pushes the extra character
     * back. Example "/=": kind 6, matchedPos 0 and m = 2, so 1 character is backed up and '='
     * starts the next token. At end of input it returns 1.
     */
    private final int matchAfterSlash(final long possibleKindsMask) {
        try {
            currentChar = inputStream.readChar();
        }
        catch (final IOException e) {
            return 1;
        }
        switch (currentChar) {
            case '?': {
                if ((possibleKindsMask & 0x100L) != 0x0L) {
                    return this.recordMatch(1, 8);
                }
                if ((possibleKindsMask & 0x200L) != 0x0L) {
                    return this.recordMatch(1, 9);
                }
            }
            default: {
                return 2;
            }
        }
    }
    
    public SmartsBondTreeParserTokenManager(final SimpleCharStream stream) {
        debugStream = System.out;
        roundState = new int[noInts.length];
        stateSet = new int[noInts.length];
        lexState = 0;
        initialLexState = 0;
        inputStream = stream;
    }
    
    public SmartsBondTreeParserTokenManager(final SimpleCharStream stream, final int lexState) {
        this(stream);
        switchTo(lexState);
    }
    
    public void reInit(final SimpleCharStream stream) {
        newStateCount = 0;
        matchedPos = 0;
        lexState = initialLexState;
        inputStream = stream;
        resetRounds();
    }
    
    private final void resetRounds() {
        round = Integer.MIN_VALUE + 1;
        for (int i = roundState.length; i-- > 0;) {
            roundState[i] = Integer.MIN_VALUE;
        }
    }
    
    public void reInit(final SimpleCharStream stream, final int lexState) {
        reInit(stream);
        switchTo(lexState);
    }
    
    /**
     * Only lexical state 0 exists, so any other value throws.
     */
    public void switchTo(final int lexState) {
        if (lexState >= 1 || lexState < 0) {
            throw new TokenMgrError(new StringBuffer().append("Error: Ignoring invalid lexical state : ").append(lexState).append(". State unchanged.").toString(), 2);
        }
        this.lexState = lexState;
    }
    
    protected Token makeToken() {
        final Token t = Token.newToken(this.matchedKind);
        t.kind = this.matchedKind;
        final String curTokenImage = tokenImages[this.matchedKind];
        t.image = ((curTokenImage == null) ? this.inputStream.getImage() : curTokenImage);
        t.beginLine = this.inputStream.getBeginLine();
        t.beginColumn = this.inputStream.getBeginColumn();
        t.endLine = this.inputStream.getEndLine();
        t.endColumn = this.inputStream.getEndColumn();
        return t;
    }
    
    /**
     * Returns the next token, skipping whitespace first; end of input at the start of a token
     * gives kind 0.
     */
    public Token getNextToken() {
        int m;
        while (true) {
            try {
                currentChar = inputStream.beginToken();
            }
            catch (final IOException e) {
                this.matchedKind = 0;
                return this.makeToken();
            }
            try {
                inputStream.backup(0);
                // skip spaces, tabs and line breaks
                while (currentChar <= ' ' && (0x100002600L & 1L << currentChar) != 0x0L) {
                    currentChar = inputStream.beginToken();
                }
            }
            catch (final IOException e2) {
                continue;
            }
            // Integer.MAX_VALUE marks that no kind has matched yet.
            this.matchedKind = Integer.MAX_VALUE;
            this.matchedPos = 0;
            m = this.matchPunctuation();
            if (this.matchedKind == Integer.MAX_VALUE) {
                break;
            }
            // Pushes back the characters read past the end of the match.
            if (this.matchedPos + 1 < m) {
                inputStream.backup(m - this.matchedPos - 1);
            }
            if ((SmartsBondTreeParserTokenManager.skipSet[this.matchedKind >> 6] & 1L << (this.matchedKind & 0x3F)) != 0x0L) {
                return this.makeToken();
            }
        }
        int error_line = inputStream.getEndLine();
        int error_column = inputStream.getEndColumn();
        String error_after = null;
        boolean EOFSeen = false;
        // Reads one character ahead to tell whether the error is at end of input, which sets the
        // reported position and text.
        try {
            inputStream.readChar();
            inputStream.backup(1);
        }
        catch (final IOException e3) {
            EOFSeen = true;
            error_after = ((m <= 1) ? "" : inputStream.getImage());
            if (currentChar == '\n' || currentChar == '\r') {
                ++error_line;
                error_column = 0;
            }
            else {
                ++error_column;
            }
        }
        if (!EOFSeen) {
            inputStream.backup(1);
            error_after = ((m <= 1) ? "" : inputStream.getImage());
        }
        throw new TokenMgrError(EOFSeen, lexState, error_line, error_column, error_after, currentChar, 0);
    }
    
    static {
        noInts = new int[0];
        tokenImages = new String[] { "", null, null, null, null, "-", "/", "\\", "/?", "\\?", "=", "#", ":", "~", "@", "&", ";", ",", "!", "]" };
        lexStateNames = new String[] { "DEFAULT" };
        skipSet = new long[] { 1048545L };
        moreSet = new long[] { 30L };
    }
}
