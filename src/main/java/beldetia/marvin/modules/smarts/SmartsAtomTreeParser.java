package beldetia.marvin.modules.smarts;

import java.io.InputStream;
import java.io.Reader;

/**
 * Recursive-descent parser for SMARTS atom expressions, with or without the enclosing brackets.
 * Precedence from tightest to loosest is "!" on one primitive, then "&" or adjacent primitives,
 * then ",", then ";". Operator nodes with a single operand are not built, so "C" gives a lone
 * AtomSymbol node. After a closing "]" the rest of the input is not read; without brackets the
 * expression must reach the end of the input.
 */
public class SmartsAtomTreeParser implements SmartsAtomTreeParserTreeConstants, SmartsAtomTreeParserConstants {

    public SmartsAtomTreeParserTokenManager tokenManager;

    SimpleCharStream charStream;
    public Token currentToken;

    /**
     * Bits of the token kinds that can start a primitive.
     */
    private static final int PRIMITIVE_KINDS = 1 << DIGIT | 1 << HYDROGEN | 1 << HYDROGEN_COUNT
            | 1 << PROPERTY | 1 << COLON | 1 << CHIRALITY | 1 << SYMBOL | 1 << RECURSIVE_START
            | 1 << CHARGE;

    public SmartsAtomTreeParser(InputStream stream) {
        charStream = new SimpleCharStream(stream, 1, 1);
        tokenManager = new SmartsAtomTreeParserTokenManager(charStream);
        currentToken = new Token();
    }

    public SmartsAtomTreeParser(Reader stream) {
        charStream = new SimpleCharStream(stream, 1, 1);
        tokenManager = new SmartsAtomTreeParserTokenManager(charStream);
        currentToken = new Token();
    }

    public SimpleNode parse() throws ParseException {
        boolean bracket = peekKind() == OPEN_BRACKET;
        if (bracket) {
            consume(OPEN_BRACKET);
        }
        SimpleNode node = parseExpression();
        consume(bracket ? CLOSE_BRACKET : EOF, bracket ? 1 << CLOSE_BRACKET : 1 << EOF | 1 << AND_LOW | 1 << OR | 1 << AND_HIGH | PRIMITIVE_KINDS | 1 << NEGATION);
        return node;
    }

    /**
     * Top level: operands joined by ";", the loosest operator.
     */
    public final SimpleNode parseExpression() throws ParseException {
        SimpleNode first = parseOrExpression();
        if (peekKind() != AND_LOW) {
            return first;
        }
        SimpleNode node = new SimpleNode(AND_EXPRESSION);
        append(node, first);
        while (peekKind() == AND_LOW) {
            consume(AND_LOW);
            append(node, parseOrExpression());
        }
        return node;
    }

    /**
     * Operands separated by ",".
     */
    public final SimpleNode parseOrExpression() throws ParseException {
        SimpleNode first = parseAndTerm();
        if (peekKind() != OR) {
            return first;
        }
        SimpleNode node = new SimpleNode(OR_EXPRESSION);
        append(node, first);
        while (peekKind() == OR) {
            consume(OR);
            append(node, parseAndTerm());
        }
        return node;
    }

    /**
     * Primaries joined by "&" or written next to each other, so "CH3" and "C&H3" parse the same.
     */
    public final SimpleNode parseAndTerm() throws ParseException {
        SimpleNode first = parsePrimary();
        if (!continuesAndTerm()) {
            return first;
        }
        SimpleNode node = new SimpleNode(AND_EXPRESSION);
        append(node, first);
        while (continuesAndTerm()) {
            if (peekKind() == AND_HIGH) {
                consume(AND_HIGH);
            }
            append(node, parsePrimary());
        }
        return node;
    }

    private boolean continuesAndTerm() {
        int kind = peekKind();
        return kind == AND_HIGH || kind == NEGATION || (PRIMITIVE_KINDS & 1 << kind) != 0;
    }

    /**
     * A primitive, or "!" followed by exactly one primitive.
     */
    public final SimpleNode parsePrimary() throws ParseException {
        if (peekKind() != NEGATION) {
            return parsePrimitive();
        }
        consume(NEGATION);
        SimpleNode node = new SimpleNode(NOT);
        append(node, parsePrimitive());
        return node;
    }

    /**
     * Symbols give AtomSymbol nodes, chirality a Chiral node, ":" and its digits a Map node with
     * the digits as image, "$(" up to the matching ")" a Recursive node with the text in
     * parentheses as image, and the rest Query nodes. Consecutive digits form one Query node, the
     * mass number.
     */
    public final SimpleNode parsePrimitive() throws ParseException {
        int kind = peekKind();
        SimpleNode node;
        switch (kind) {
            case SYMBOL:
                node = leaf(ATOM_SYMBOL, consume(SYMBOL).image);
                break;
            case CHIRALITY:
                node = leaf(CHIRAL, consume(CHIRALITY).image);
                break;
            case HYDROGEN:
            case HYDROGEN_COUNT:
            case PROPERTY:
            case CHARGE:
                node = leaf(QUERY, consume(kind).image);
                break;
            case DIGIT:
                node = leaf(QUERY, parseDigits());
                break;
            case COLON:
                consume(COLON);
                node = leaf(MAP, parseDigits());
                break;
            case RECURSIVE_START:
                node = leaf(RECURSIVE, parseRecursive());
                break;
            default:
                consume(-1, PRIMITIVE_KINDS);
                return null;
        }
        return node;
    }

    private String parseDigits() throws ParseException {
        StringBuffer digits = new StringBuffer(consume(DIGIT).image);
        while (peekKind() == DIGIT) {
            digits.append(consume(DIGIT).image);
        }
        return digits.toString();
    }

    /**
     * Collects the token images from "$(" to its matching ")", nested parentheses included.
     */
    private String parseRecursive() throws ParseException {
        consume(RECURSIVE_START);
        StringBuffer text = new StringBuffer("(");
        int depth = 1;
        while (true) {
            int kind = peekKind();
            if (kind == EOF) {
                consume(RIGHT_PAREN);
            }
            Token t = advanceToken();
            if (kind == LEFT_PAREN || kind == RECURSIVE_START) {
                ++depth;
            } else if (kind == RIGHT_PAREN && --depth == 0) {
                return text.append(')').toString();
            }
            text.append(t.image);
        }
    }

    private static SimpleNode leaf(int id, String image) {
        SimpleNode node = new SimpleNode(id);
        node.setImage(image);
        return node;
    }

    private static void append(SimpleNode parent, SimpleNode child) {
        child.setParent(parent);
        parent.addChild(child, parent.getChildCount());
    }

    private Token advanceToken() {
        if (currentToken.next == null) {
            currentToken.next = tokenManager.getNextToken();
        }
        return currentToken = currentToken.next;
    }

    private int peekKind() {
        if (currentToken.next == null) {
            currentToken.next = tokenManager.getNextToken();
        }
        return currentToken.next.kind;
    }

    private Token consume(int kind) throws ParseException {
        return consume(kind, 1 << kind);
    }

    /**
     * Advances one token if its kind matches. Otherwise throws with the kinds in expectedMask as
     * the ones expected, consuming nothing.
     */
    private Token consume(int kind, int expectedMask) throws ParseException {
        if (peekKind() == kind) {
            return advanceToken();
        }
        int count = Integer.bitCount(expectedMask);
        int[][] expected = new int[count][];
        for (int k = 0, i = 0; k < 32; ++k) {
            if ((expectedMask & 1 << k) != 0) {
                expected[i++] = new int[] { k };
            }
        }
        throw new ParseException(currentToken, expected, SmartsAtomTreeParserConstants.tokenImage);
    }
}
