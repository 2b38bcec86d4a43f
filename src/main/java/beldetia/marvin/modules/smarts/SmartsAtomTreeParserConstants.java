package beldetia.marvin.modules.smarts;

/**
 * Token kinds of the SMARTS atom expression lexer. Kinds 8, 13 and 14 are not produced.
 */
public interface SmartsAtomTreeParserConstants {
    int EOF = 0;
    int OPEN_BRACKET = 5;
    int CLOSE_BRACKET = 6;
    /** One digit. */
    int DIGIT = 7;
    int HYDROGEN = 9;
    /** "H" with a count. */
    int HYDROGEN_COUNT = 10;
    /** a A h R r X v D, optionally with a number. */
    int PROPERTY = 11;
    int COLON = 12;
    /** "@", "@@", "@?", "@TH1" ... */
    int CHIRALITY = 15;
    /** Element symbol, aromatic symbol, "#n" or "*". */
    int SYMBOL = 16;
    int AND_HIGH = 17;
    int AND_LOW = 18;
    int OR = 19;
    int NEGATION = 20;
    int RECURSIVE_START = 21;
    int LEFT_PAREN = 22;
    int RIGHT_PAREN = 23;
    /** "+", "-", "++", "+2" ... */
    int CHARGE = 24;
    /** A bond symbol or '.', valid only inside a recursive expression. */
    int BOND = 25;

    int DEFAULT = 0;

    /**
     * The quoted images of the kinds, for error messages.
     */
    String[] tokenImage = {
        "<EOF>", "\" \"", "\"\\t\"", "\"\\n\"", "\"\\r\"", "\"[\"", "\"]\"", "<DIGIT>", "<UNUSED>",
        "\"H\"", "<HYDROGEN_COUNT>", "<PROPERTY>", "\":\"", "<UNUSED>", "<UNUSED>", "<CHIRALITY>",
        "<SYMBOL>", "\"&\"", "\";\"", "\",\"", "\"!\"", "\"$(\"", "\"(\"", "\")\"", "<CHARGE>",
        "<BOND>",
    };
}
