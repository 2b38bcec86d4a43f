/*
 * Node type ids used when the parser creates SimpleNode objects; nodeNames gives the display name
 * for each id by index, for example 4 is "Not".
 */
package beldetia.marvin.modules.smarts;

public interface SmartsBondTreeParserTreeConstants
{
    public int EXPRESSION_LIST = 0;
    public int AND_EXPRESSION = 1;
    public int OR_EXPRESSION = 2;
    public int VOID_NODE = 3;
    public int NOT_NODE = 4;
    public int SMARTS_BOND_PRIMITIVE = 5;
    public String[] nodeNames = { "ExpressionList", "ANDExpression", "ORExpression", "void", "Not", "SMARTSBondPrimitive" };
}
