package beldetia.marvin.modules.smarts;

/**
 * Token kinds of the SMARTS bond expression lexer.
 */
public interface SmartsBondTreeParserConstants {
    int EOF = 0;
    int SINGLE = 5;
    int UP = 6;
    int DOWN = 7;
    int UP_OR_UNSPEC = 8;
    int DOWN_OR_UNSPEC = 9;
    int DOUBLE = 10;
    int TRIPLE = 11;
    int AROMATIC = 12;
    int ANY = 13;
    int RING = 14;
    int AND_HIGH = 15;
    int AND_LOW = 16;
    int OR = 17;
    int NEGATION = 18;
    int END = 19;

    int DEFAULT = 0;

    /**
     * The quoted images of the kinds, for error messages.
     */
    String[] tokenImage = {
        "<EOF>", "\" \"", "\"\\t\"", "\"\\n\"", "\"\\r\"", "\"-\"", "\"/\"", "\"\\\\\"", "\"/?\"",
        "\"\\\\?\"", "\"=\"", "\"#\"", "\":\"", "\"~\"", "\"@\"", "\"&\"", "\";\"", "\",\"",
        "\"!\"", "\"]\"",
    };
}
