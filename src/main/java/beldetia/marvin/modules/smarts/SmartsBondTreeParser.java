/*
 * Parses SMARTS bond expressions into a SimpleNode tree by recursive descent. parseExpression
 * joins parts separated by ';', parseOrExpression joins parts separated by ',', and parseAndTerm
 * joins primaries written side by side or with '&'. parsePrimary and parsePrimitive read one bond
 * token, optionally after '!'. Every node is built on the shared treeState stack: each method
 * opens its node scope before parsing and closes it afterwards, and OR and inner AND nodes are
 * kept only when they get more than one child. Tokens come from SmartsBondTreeParserTokenManager
 * through a linked chain that starts at currentToken; peekKind looks ahead, consume takes a token,
 * and the two-token lookahead in parseAndTerm walks the same chain with scanToken without
 * consuming anything. On a mismatch, generateParseException combines expectedFlags, expectedMasks
 * and the recorded lookahead calls into the list of expected token sequences.
 */
package beldetia.marvin.modules.smarts;

import java.io.InputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Vector;

public class SmartsBondTreeParser implements SmartsBondTreeParserTreeConstants, SmartsBondTreeParserConstants {

    /**
     * Node stack shared by all parse methods; each one opens a scope for its node here and either
     * closes or clears that scope before it returns.
     */
    protected JJTSmartsBondTreeParserState treeState = new JJTSmartsBondTreeParserState();

    public SmartsBondTreeParserTokenManager tokenManager;

    SimpleCharStream charStream;
    /**
     * Last consumed token, starting as an empty Token; its next links hold tokens already read
     * ahead, so consume, peekKind and the lookahead scan reuse them rather than reading them
     * again.
     */
    public Token currentToken;
    /**
     * Token after currentToken as seen by peekKind; it is left null when peekKind had to fetch
     * that token.
     */
    public Token peekedToken;
    
    /**
     * Kind of the token after currentToken, cached by peekKind so that the repeated kind checks in
     * one parse step fetch it only once; -1 means not yet peeked, and consume and advanceToken
     * reset it to -1.
     */
    private int nextKind;
    /**
     * Cursor of the running lookahead scan; scanLastToken is the furthest token that scan has
     * reached, and only moving past it uses up lookaheadLimit.
     */
    private Token scanToken;
    private Token scanLastToken;
    /**
     * Tokens the scan may still read; a match that brings this to 0 at the furthest position ends
     * the scan by throwing successSignal.
     */
    private int lookaheadLimit;
    /**
     * When true, peekToken counts from the scan cursor instead of from currentToken.
     */
    public boolean useScanToken = false;
    private boolean lookaheadActive;
    /**
     * Number of tokens consumed so far; it stamps expectedFlags and lookahead records with the
     * position they belong to.
     */
    private int tokenCount;
    /**
     * For each choice point (indexes 0 to 5 as used in the parse methods), the tokenCount at which
     * its expected tokens were last missed; -1 before any miss.
     */
    private final int[] expectedFlags = new int[6];
    /**
     * Bit masks of the token kinds each choice point accepts, where bit k stands for kind k; for
     * example 65536 = 1<<16 is ';' and 32736 covers kinds 5 through 14, the bond primitives.
     */
    private static int[] expectedMasks;
    /**
     * Records of past lookahead scans, one chain per lookahead site; there is a single site, the
     * loop in parseAndTerm.
     */
    private final JJCalls[] lookaheadCalls = new JJCalls[1];
    /**
     * True only while runLookaheads replays scans for error reporting, which makes scanToken
     * record the kinds it tries.
     */
    private boolean scanningLookahead = false;
    /**
     * Counts successful consumes; once it passes 100 it resets, and stale lookahead records drop
     * their firstToken.
     */
    private int roundCount = 0;
    /**
     * Single instance thrown to leave a scan as soon as lookaheadLimit is used up on a match;
     * because it is an Error, it passes straight through the boolean scan methods.
     */
    private final LookaheadSuccess successSignal = new LookaheadSuccess();
    /**
     * Expected token sequences, each an int array of kinds, gathered for the next ParseException;
     * recordErrorToken skips any sequence that is already present.
     */
    private Vector expansions = new Vector();
    private int[] currentExpansion;
    private int expectedKind = -1;
    /**
     * Kinds of the expected sequence recordErrorToken is building, with lastTokenCount as its
     * length; positions of 100 or more are not recorded.
     */
    private int[] lastTokenKinds = new int[100];
    private int lastTokenCount;

        /**
         * Reads expressions from standard input until end of input and prints each tree.
         */
        public static void main(String args[]) throws ParseException {
                SmartsBondTreeParser parser = new SmartsBondTreeParser(System.in);
                parser.runInteractive();

        }

        /**
         * Parses one expression from the current position and does not require ']' or end of input
         * after it.
         */
        public SimpleNode parse() throws ParseException {
                return parseExpression();
        }

        /**
         * While the next token can start an expression, parses it, requires the closing ']' (kind
         * 19), dumps the tree and prompts again; any other token must be end of input (kind 0), or
         * consume reports the kinds of expectedMasks[0] as expected.
         */
        public final void runInteractive() throws ParseException {
            /*@bgen(jjtree) ExpressionList */
            SimpleNode jjtn000 = new SimpleNode(EXPRESSION_LIST);
            boolean jjtc000 = true;
            treeState.openNodeScope(jjtn000);
            try {
                System.out.println("Please type a SMARTS bond expression followed by \"]\"+enter or ^D to quit:");
                System.out.println("");
                while (true) {
                    // Reuses nextKind when an earlier peek already fetched this token, so the
                    // token manager is asked for each token only once.
                    int kind = nextKind == -1 ? peekKind() : nextKind;
                    switch (kind) {
                        // bond primitives and "!"
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 18:
                                SimpleNode expression = parseExpression();
                                consume(19);
                                expression.dump(" ", true);
                                System.out.println("");
                                System.out.println("Please type a SMARTS bond expression followed by \"]\"+enter or ^D to quit:");
                                System.out.println("");
                                continue;
                        default:
                            // Stamps choice point 0, so a failing consume(0) lists the kinds in
                            // expectedMasks[0], which are the same as the case labels above.
                            expectedFlags[0] = tokenCount;
                            consume(0);
                                return;
                    }
                }
            } catch (Throwable jjte000) {
                if (jjtc000) {
                    treeState.clearNodeScope(jjtn000);
                    jjtc000 = false;
                } else {
                        treeState.popNode();
                }
                if (jjte000 instanceof RuntimeException) {
                        throw(RuntimeException)jjte000;
                }
                if (jjte000 instanceof ParseException) {
                        throw(ParseException)jjte000;
                }
                throw(Error)jjte000;
            } finally {
                // On the normal path the scope is still open and is closed here with all its
                // children; on failure the catch has already set the flag to false.
                if (jjtc000) {
                    treeState.closeNodeScope(jjtn000, true);
                }
            }
        }

        /**
         * Parses operands separated by ';' (kind 16) under one AND_EXPRESSION node and returns the
         * top node of the result.
         */
        public final SimpleNode parseExpression() throws ParseException {
                /*@bgen(jjtree) ANDExpression */
                SimpleNode jjtn000 = new SimpleNode(AND_EXPRESSION);
                boolean jjtc000 = true;
                treeState.openNodeScope(jjtn000);
                try {
                        parseOrExpression();
                    aloop: 
                    while (true) {
                        int kind = nextKind == -1 ? peekKind() : nextKind;
                        switch (kind) {
                            case 16:
                                consume(16);
                                parseOrExpression();
                                break;
                            default:
                                break aloop;
                        }
                    }
                        // Choice point 1 records that only ';' (mask 65536) could continue here.
                        expectedFlags[1] = tokenCount;
                    // The node is closed with every child kept, but it is returned only when it
                    // has two or more children. For example, "=;@" returns the AND_EXPRESSION with
                    // two children, while "=" returns its SMARTSBondPrimitive child, because the
                    // inner methods add no node for a single operand.
                    treeState.closeNodeScope(jjtn000, true);
                    // Marks the scope as closed so the finally block does not close it again.
                    jjtc000 = false;
                    if(jjtn000.getChildCount() > 1) {
                        return jjtn000;
                    } else {
                        return (SimpleNode)(jjtn000.getChild(0));
                    }
                } catch (Throwable jjte000) {
                if (jjtc000) {
                    treeState.clearNodeScope(jjtn000);
                    jjtc000 = false;
                } else {
                        treeState.popNode();
                }
                if (jjte000 instanceof RuntimeException) {
                        throw(RuntimeException)jjte000;
                }
                if (jjte000 instanceof ParseException) {
                        throw(ParseException)jjte000;
                }
                throw(Error)jjte000;
                } finally {
                    if (jjtc000) {
                    treeState.closeNodeScope(jjtn000, true);
                    }
                }
        }

        /**
         * Parses AND terms separated by ',' (kind 17).
         */
        public final void parseOrExpression() throws ParseException {
                /*@bgen(jjtree) #ORExpression( > 1 ) */
                SimpleNode jjtn000 = new SimpleNode(OR_EXPRESSION);
                boolean jjtc000 = true;
                treeState.openNodeScope(jjtn000);
                try {
                        parseAndTerm();
                    aloop: 
                    while (true) {
                        int kind = nextKind == -1 ? peekKind() : nextKind;
                        switch (kind) {
                            case 17:
                                consume(17);
                                parseAndTerm();
                                break;
                            default:
                                break aloop;
                        }
                    }
                        // Choice point 2: ',' (mask 131072) was the only token that could extend
                        // the list.
                        expectedFlags[2] = tokenCount;
                } catch (Throwable jjte000) {
                if (jjtc000) {
                    treeState.clearNodeScope(jjtn000);
                    jjtc000 = false;
                } else {
                        treeState.popNode();
                }
                if (jjte000 instanceof RuntimeException) {
                        throw(RuntimeException)jjte000;
                }
                if (jjte000 instanceof ParseException) {
                        throw(ParseException)jjte000;
                }
                throw(Error)jjte000;
            } finally {
            if (jjtc000) {
                        // The OR_EXPRESSION node is created only when more than one term was
                        // pushed. Input "=" leaves the bare primitive on the stack for the caller,
                        // while "=,@" gives an OR node with two children.
                        treeState.closeNodeScope(jjtn000, treeState.nodeArity() > 1);
                }
            }
        }

        /**
         * Parses primaries joined by '&' or written side by side, which bind tighter than ',' and
         * ';'; like parseOrExpression, it keeps its AND_EXPRESSION node only when there are two or
         * more primaries.
         */
        public final void parseAndTerm() throws ParseException {
                /*@bgen(jjtree) #ANDExpression( > 1 ) */
                SimpleNode jjtn000 = new SimpleNode(AND_EXPRESSION);
                boolean jjtc000 = true;
                treeState.openNodeScope(jjtn000);
                try {
                        parsePrimary();
                    // scanAhead(2) checks, without consuming, that the next tokens are an optional
                    // '&' followed by a primary, so ',', ';', ']' or a '&' with no primary after
                    // it ends the loop. Example "=@": after '=', the scan matches '@' and the loop
                    // parses it as the second primary.
                    while (scanAhead(2)) {
                        int kind = nextKind == -1 ? peekKind() : nextKind;
                        // an explicit "&" between primitives is optional
                        switch (kind) {
                            case 15:
                                consume(15);
                                break;
                            default:
                                // With no '&', choice point 3 (mask 32768, kind 15) is stamped so
                                // that an error at this position can list '&'.
                                expectedFlags[3] = tokenCount;
                                break;
                        }
                        parsePrimary();
                    }
                } catch (Throwable jjte000) {
                if (jjtc000) {
                    treeState.clearNodeScope(jjtn000);
                    jjtc000 = false;
                } else {
                        treeState.popNode();
                }
                if (jjte000 instanceof RuntimeException) {
                        throw(RuntimeException)jjte000;
                }
                if (jjte000 instanceof ParseException) {
                        throw(ParseException)jjte000;
                }
                throw(Error)jjte000;
            } finally {
            if (jjtc000) {
                        treeState.closeNodeScope(jjtn000, treeState.nodeArity() > 1);
                }
            }
        }

        /**
         * Reads one primary: either a bond primitive, or '!' followed by a primitive wrapped in a
         * Not node.
         */
        public final void parsePrimary() throws ParseException {
                int kind = nextKind == -1 ? peekKind() : nextKind;
                switch (kind) {
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        parsePrimitive();
                        break;
                    case 18:
                    consume(18);
                    /*@bgen(jjtree) #Not( 1 ) */
                    SimpleNode jjtn002 = new SimpleNode(NOT_NODE);
                    boolean jjtc002 = true;
                    treeState.openNodeScope(jjtn002);
                    try {
                            parsePrimitive();
                    } catch (Throwable jjte002) {
                if (jjtc002) {
                    treeState.clearNodeScope(jjtn002);
                    jjtc002 = false;
                } else {
                            treeState.popNode();
                }
                if (jjte002 instanceof RuntimeException) {
                            throw(RuntimeException)jjte002;
                }
                if (jjte002 instanceof ParseException) {
                            throw(ParseException)jjte002;
                }
                throw(Error)jjte002;
            } finally {
                if (jjtc002) {
                            // Closes the Not node with exactly one child, the primitive just
                            // pushed; for example "!=" gives a Not node over SMARTSBondPrimitive
                            // "=".
                            treeState.closeNodeScope(jjtn002, 1);
                }
            }
                        break;
                    default:
                        // Choice point 4 covers the primitives and '!' (mask 294880).
                        // SmartsBondTreeParserTokenManager produces only kinds 0 and 5 to 19, so
                        // consume(-1) fails on its tokens and throws the ParseException built from
                        // this expected list.
                        expectedFlags[4] = tokenCount;
                        consume(-1);
                        throw new ParseException();
                }
        }

        /**
         * Consumes one bond token of kinds 5 to 14 and stores its text as the node image, for
         * example "/?" for kind 8.
         */
        public final void parsePrimitive() throws ParseException {
                /*@bgen(jjtree) SMARTSBondPrimitive */
                SimpleNode jjtn000 = new SimpleNode(SMARTS_BOND_PRIMITIVE);
                boolean jjtc000 = true;
                treeState.openNodeScope(jjtn000);
                try {
                        Token t;
                        int kind = nextKind == -1 ? peekKind() : nextKind;
                        switch (kind) {
                            case 5:
                                t = consume(5);
                                break;
                            case 6:
                                t = consume(6);
                                break;
                            case 7:
                                t = consume(7);
                                break;
                            case 8:
                                t = consume(8);
                                break;
                            case 9:
                                t = consume(9);
                                break;
                            case 10:
                                t = consume(10);
                                break;
                            case 11:
                                t = consume(11);
                                break;
                            case 12:
                                t = consume(12);
                                break;
                            case 13:
                                t = consume(13);
                                break;
                            case 14:
                                t = consume(14);
                                break;
                            default:
                                // Choice point 5: mask 32736, kinds 5 through 14.
                                expectedFlags[5] = tokenCount;
                                consume(-1);
                                throw new ParseException();
                        }
                        // The node is closed before setImage. With no catch here, the finally
                        // block also closes it when consume throws.
                        treeState.closeNodeScope(jjtn000, true);
                    jjtc000 = false;
                        jjtn000.setImage(t.image);
                } finally {
                    if (jjtc000) {
                    treeState.closeNodeScope(jjtn000, true);
                    }
                }
        }

    /**
     * Runs one lookahead of up to xla tokens from currentToken without moving currentToken. The
     * scan methods return true on a mismatch, so their result is negated, and reaching the limit
     * on a match escapes as LookaheadSuccess, which counts as success. Every outcome records the
     * scan for later error reporting.
     */
    private final boolean scanAhead(final int xla) {
        try {
            lookaheadLimit = xla;
            scanToken = currentToken;
            scanLastToken = currentToken;
            final boolean b = !scanExpression();
            recordLookahead(0, xla);
            return b;
        }
        catch (final LookaheadSuccess ls) {
            recordLookahead(0, xla);
            return true;
        } catch (Throwable e) {
            recordLookahead(0, xla);
            throw e;
        }
    }

    /**
     * Tries kinds 5 through 14 in turn and resets the cursor after each miss; it returns false as
     * soon as one kind matches and true only when all ten miss.
     */
    private final boolean scanBondPrimitive() {
        final Token xsp = scanToken;
        if (scanToken(5)) {
            scanToken = xsp;
            if (scanToken(6)) {
                scanToken = xsp;
                if (scanToken(7)) {
                    scanToken = xsp;
                    if (scanToken(8)) {
                        scanToken = xsp;
                        if (scanToken(9)) {
                            scanToken = xsp;
                            if (scanToken(10)) {
                                scanToken = xsp;
                                if (scanToken(11)) {
                                    scanToken = xsp;
                                    if (scanToken(12)) {
                                        scanToken = xsp;
                                        if (scanToken(13)) {
                                            scanToken = xsp;
                                            if (scanToken(14)) {
                                                return true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Matches only the negated form, '!' followed by a primitive; scanAndTerm tries the bare
     * primitive first.
     */
    private final boolean scanPrimary() {
        if (scanToken(18)) {
            return true;
        }
        if (scanBondPrimitive()) {
            return true;
        }
        return false;
    }

    /**
     * Mirrors one iteration of the loop in parseAndTerm: an optional '&', with the cursor restored
     * when it is absent, followed by a primary.
     */
    private final boolean scanExpression() {
        final Token xsp = scanToken;
        if (scanToken(15)) {
            scanToken = xsp;
        }
        if (scanAndTerm()) {
            return true;
        }
        return false;
    }

    private final boolean scanOperand() {
        if (scanBondPrimitive()) {
            return true;
        }
        return false;
    }

    /**
     * Tries a primitive, then on failure goes back to the same start token and tries '!' plus a
     * primitive; it returns true only when neither fits.
     */
    private final boolean scanAndTerm() {
        Token xsp = scanToken;
        if (scanOperand()) {
            scanToken = xsp;
            if (scanPrimary()) {
                return true;
            }
        }
        return false;
    }

    static {
        initTables();
    }

    private static void initTables() {
        // Index i is the mask for expectedFlags[i]; for example, 294880 is 32736 (kinds 5 to 14)
        // plus 1<<18 ('!').
        expectedMasks = new int[] { 294880, 65536, 131072, 32768, 294880, 32736 };
    }
    
    /**
     * Starts the token chain at an empty head token, marks no kind as peeked, leaves every choice
     * point unstamped (-1 never equals a tokenCount) and gives the lookahead site its first
     * record.
     */
    public SmartsBondTreeParser(InputStream stream) {
        // Line and column numbering start at 1.
        charStream = new SimpleCharStream(stream, 1, 1);
        tokenManager = new SmartsBondTreeParserTokenManager(charStream);
        currentToken = new Token();
        nextKind = -1;
        tokenCount = 0;
        for (int i = 0; i < 6; ++i) {
            expectedFlags[i] = -1;
        }
        for (int i = 0; i < lookaheadCalls.length; ++i) {
            lookaheadCalls[i] = new JJCalls();
        }
    }
    
    /**
     * Performs the same reset as the constructor and also empties the node stack, so one parser
     * can be reused on new input.
     */
    public void reInit(final InputStream stream) {
        charStream.reInit(stream, 1, 1);
        tokenManager.reInit(charStream);
        currentToken = new Token();
        nextKind = -1;
        treeState.reset();
        tokenCount = 0;
        for (int i = 0; i < 6; ++i) {
            expectedFlags[i] = -1;
        }
        for (int i = 0; i < lookaheadCalls.length; ++i) {
            lookaheadCalls[i] = new JJCalls();
        }
    }
    
    public SmartsBondTreeParser(Reader stream) {
        charStream = new SimpleCharStream(stream, 1, 1);
        tokenManager = new SmartsBondTreeParserTokenManager(charStream);
        currentToken = new Token();
        nextKind = -1;
        tokenCount = 0;
        for (int i = 0; i < 6; ++i) {
            expectedFlags[i] = -1;
        }
        for (int i = 0; i < lookaheadCalls.length; ++i) {
            lookaheadCalls[i] = new JJCalls();
        }
    }
    
    public void reInit(final Reader stream) {
        charStream.reInit(stream, 1, 1);
        tokenManager.reInit(charStream);
        currentToken = new Token();
        nextKind = -1;
        treeState.reset();
        tokenCount = 0;
        for (int i = 0; i < 6; ++i) {
            expectedFlags[i] = -1;
        }
        for (int i = 0; i < lookaheadCalls.length; ++i) {
            lookaheadCalls[i] = new JJCalls();
        }
    }
    
    /**
     * Uses the given token manager as it is, without creating a character stream.
     */
    public SmartsBondTreeParser(SmartsBondTreeParserTokenManager tm) {
        tokenManager = tm;
        currentToken = new Token();
        nextKind = -1;
        tokenCount = 0;
        for (int i = 0; i < 6; ++i) {
            expectedFlags[i] = -1;
        }
        for (int i = 0; i < lookaheadCalls.length; ++i) {
            lookaheadCalls[i] = new JJCalls();
        }
    }
    
    public void reInit(final SmartsBondTreeParserTokenManager tm) {
        tokenManager = tm;
        currentToken = new Token();
        nextKind = -1;
        treeState.reset();
        tokenCount = 0;
        for (int i = 0; i < 6; ++i) {
            expectedFlags[i] = -1;
        }
        for (int i = 0; i < lookaheadCalls.length; ++i) {
            lookaheadCalls[i] = new JJCalls();
        }
    }

    /**
     * Moves to the next token, reusing a read-ahead token from the chain when there is one. On a
     * kind match it counts the token and returns it; otherwise it restores currentToken, remembers
     * the wanted kind and throws the result of generateParseException.
     */
    private final Token consume(final int kind) throws ParseException {
        final Token oldToken;
        if ((oldToken = currentToken).next != null) {
            currentToken = currentToken.next;
        }
        else {
            currentToken = (currentToken.next = tokenManager.getNextToken());
        }
        nextKind = -1;
        if (currentToken.kind == kind) {
            tokenCount += 1;
            // On every 101st successful consume, lookahead records whose generation is below
            // tokenCount drop their firstToken reference.
            if (++roundCount > 100) {
                roundCount = 0;
                for (int i = 0; i < lookaheadCalls.length; ++i) {
                    for (JJCalls priorCalls = lookaheadCalls[i]; priorCalls != null; priorCalls = priorCalls.next) {
                        if (priorCalls.generation < tokenCount) {
                            priorCalls.firstToken = null;
                        }
                    }
                }
            }
            return currentToken;
        }
        // The mismatched token stays reachable as currentToken.next for the error report.
        currentToken = oldToken;
        expectedKind = kind;
        throw generateParseException();
    }
    
    /**
     * Advances the scan cursor by one token and returns true when that token is not of the given
     * kind. Reading beyond scanLastToken uses up one unit of lookaheadLimit, and a token is
     * fetched from the token manager only when the chain ends; moving over tokens already scanned
     * costs nothing. Example with limit 2 on "&@": '&' costs one unit, and '@' costs the last one
     * and matches at the front, so successSignal is thrown.
     */
    private final boolean scanToken(final int kind) {
        if (scanToken == scanLastToken) {
            lookaheadLimit -= 1;
            if (scanToken.next == null) {
                final Token token = scanToken;
                final Token token2 = tokenManager.getNextToken();
                token.next = token2;
                scanToken = token2;
                scanLastToken = token2;
            }
            else {
                scanLastToken = (scanToken = scanToken.next);
            }
        }
        else {
            scanToken = scanToken.next;
        }
        // During error replay, records the kind tried at this distance from currentToken, for
        // example 1 for the token just after it.
        if (scanningLookahead) {
            int i = 0;
            Token tok;
            for (tok = currentToken; tok != null && tok != scanToken; tok = tok.next) {
                i += 1;
            }
            if (tok != null) {
                recordErrorToken(kind, i);
            }
        }
        if (scanToken.kind != kind) {
            return true;
        }
        // A match that uses the last allowed token at the front of the scan ends the whole scan at
        // once.
        if (lookaheadLimit == 0 && scanToken == scanLastToken) {
            throw successSignal;
        }
        return false;
    }
    
    /**
     * Moves to the next token without checking its kind, and counts it as consume does.
     */
    public final Token advanceToken() {
        if (currentToken.next != null) {
            currentToken = currentToken.next;
        }
        else {
            currentToken = (currentToken.next = tokenManager.getNextToken());
        }
        nextKind = -1;
        tokenCount += 1;
        return currentToken;
    }
    
    /**
     * Returns the token index positions ahead of currentToken, or of scanToken when useScanToken
     * is set, reading more tokens as needed; index 0 returns the start token itself.
     */
    public final Token peekToken(final int index) {
        Token t = useScanToken ? scanToken : currentToken;
        for (int i = 0; i < index; ++i) {
            if (t.next != null) {
                t = t.next;
            }
            else {
                t = (t.next = tokenManager.getNextToken());
            }
        }
        return t;
    }
    
    /**
     * Looks at the token after currentToken, fetching it if the chain ends there, and caches its
     * kind in nextKind until the next consume.
     */
    private final int peekKind() {
        peekedToken = currentToken.next;
        if (peekedToken == null) {
            currentToken.next = tokenManager.getNextToken();
            return nextKind = currentToken.next.kind;
        }
        return nextKind = peekedToken.kind;
    }
    
    /**
     * Builds expected sequences during replay, where a kind at position lastTokenCount+1 extends
     * the current sequence. Any other position first saves the current sequence into expansions,
     * unless an equal one is already there. Then, for a nonzero position, it cuts the sequence
     * back to that length with this kind last. Example: positions 1, 2 and then 1 save [k1, k2]
     * and restart with the new kind; the call with (0, 0) only saves.
     */
    private void recordErrorToken(final int tokenKind, final int recoveredTokenCount) {
        // lastTokenKinds holds only 100 kinds.
        if (recoveredTokenCount >= 100) {
            return;
        }
        if (recoveredTokenCount == lastTokenCount + 1) {
            lastTokenKinds[lastTokenCount++] = tokenKind;
        }
        else if (lastTokenCount != 0) {
            currentExpansion = new int[lastTokenCount];
            for (int i = 0; i < lastTokenCount; ++i) {
                currentExpansion[i] = lastTokenKinds[i];
            }
            boolean alreadyPresent = false;
            for (Enumeration e = expansions.elements(); e.hasMoreElements();) {
                final int[] existingExpansion = (int[])e.nextElement();
                if (existingExpansion.length == currentExpansion.length) {
                    alreadyPresent = true;
                    for (int i = 0; i < currentExpansion.length; ++i) {
                        if (existingExpansion[i] != currentExpansion[i]) {
                            alreadyPresent = false;
                            break;
                        }
                    }
                    if (alreadyPresent) {
                        break;
                    }
                }
            }
            if (!alreadyPresent) {
                expansions.addElement(currentExpansion);
            }
            if (recoveredTokenCount != 0) {
                lastTokenKinds[(lastTokenCount = recoveredTokenCount) - 1] = tokenKind;
            }
        }
    }
    
    /**
     * Collects what could have come next: the kind of the failed consume, the kinds of every
     * choice point stamped at the current tokenCount, and the sequences from replaying recorded
     * lookaheads. Example "=;]": at ']' choice point 4 was stamped at tokenCount 2, so kinds 5 to
     * 14 and 18 are listed, while choice point 2, stamped at 1, is ignored.
     */
    public ParseException generateParseException() {
        expansions.removeAllElements();
        // One slot per token kind, 0 through 19.
        final boolean[] la1tokens = new boolean[20];
        for (int il = 0; il < 20; ++il) {
            la1tokens[il] = false;
        }
        if (expectedKind >= 0) {
            la1tokens[expectedKind] = true;
            expectedKind = -1;
        }
        for (int i = 0; i < 6; ++i) {
            if (expectedFlags[i] == tokenCount) {
                for (int j = 0; j < 32; ++j) {
                    if ((expectedMasks[i] & 1 << j) != 0x0) {
                        la1tokens[j] = true;
                    }
                }
            }
        }
        for (int k = 0; k < 20; ++k) {
            if (la1tokens[k]) {
                (this.currentExpansion = new int[1])[0] = k;
                expansions.addElement(this.currentExpansion);
            }
        }
        // Replay starts with no sequence in progress, and the final recordErrorToken(0, 0) saves
        // the last one.
        lastTokenCount = 0;
        runLookaheads();
        recordErrorToken(0, 0);
        int[][] exptokseq = new int[expansions.size()][];
        for (int l = 0; l < expansions.size(); ++l) {
            exptokseq[l] = (int[])expansions.elementAt(l);
        }
        return new ParseException(currentToken, exptokseq, SmartsBondTreeParserConstants.tokenImage);
    }

    
    public final void enableTracing() {
    }
    
    public final void disableTracing() {
    }

    /**
     * Re-runs each recorded scan that reached beyond the current position (generation >
     * tokenCount) from its start token with scanningLookahead on, so scanToken reports every kind
     * it tries; the scan results themselves are not used.
     */
    private final void runLookaheads() {
        scanningLookahead = true;
        for (int i = 0; i < 1; ++i) {
            JJCalls calls = lookaheadCalls[i];
            do {
                if (calls.generation > tokenCount) {
                    lookaheadLimit = calls.lookaheadAmount;
                    scanLastToken = (scanToken = calls.firstToken);
                    switch (i) {
                        case 0: {
                            scanExpression();
                            break;
                        }
                    }
                }
                calls = calls.next;
            } while (calls != null);
        }
        scanningLookahead = false;
    }
    
    /**
     * Stores a scan in the chain of the site, reusing the first record whose generation is not
     * past tokenCount, or appending a new record when all are. generation is the tokenCount the
     * scan reached; for example, at tokenCount 3 a scan of 2 that used only 1 token leaves
     * lookaheadLimit at 1 and gets 3 + 2 - 1 = 4.
     */
    private final void recordLookahead(final int laIndex, final int recordedLookahead) {
        JJCalls p;
        for (p = lookaheadCalls[laIndex]; p.generation > tokenCount; p = p.next) {
            if (p.next == null) {
                p = (p.next = new JJCalls());
                break;
            }
        }
        p.generation = tokenCount + recordedLookahead - lookaheadLimit;
        p.firstToken = currentToken;
        p.lookaheadAmount = recordedLookahead;
    }
    
    /**
     * One lookahead record: the position reached, the token the scan started from, the scan length
     * and the next record in the chain.
     */
    static final class JJCalls
    {
        int generation;
        Token firstToken;
        int lookaheadAmount;
        JJCalls next;
    }
    
    /**
     * Carries no data; scanAhead treats catching it as a successful lookahead.
     */
    private static final class LookaheadSuccess extends Error
    {
        private LookaheadSuccess() {
        }
    }

}
