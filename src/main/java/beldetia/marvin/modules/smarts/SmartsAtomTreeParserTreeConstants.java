/*
 * Numbers the node types of the atom expression tree; nodeNames gives each type a display name at
 * the index equal to its number.
 */
package beldetia.marvin.modules.smarts;

public interface SmartsAtomTreeParserTreeConstants {
    public int EXPRESSION_LIST = 0;
    public int AND_EXPRESSION = 1;
    public int OR_EXPRESSION = 2;
    public int VOID_NODE = 3;
    public int NOT = 4;
    public int QUERY = 5;
    public int ATOM_SYMBOL = 6;
    public int CHIRAL = 7;
    public int RECURSIVE = 8;
    public int MAP = 9;

    /**
     * Indexed by the constants above, so nodeNames[NOT] is "Not"; a new node type needs its name
     * at its own index.
     */
    public String[] nodeNames = {
        "ExpressionList",
        "ANDExpression",
        "ORExpression",
        "void",
        "Not",
        "Query",
        "AtomSymbol",
        "Chiral",
        "Recursive",
        "Map",
    };
}
