package beldetia.marvin.modules.smarts;

import java.util.Vector;

/**
 * Node stack of the bond expression parser. A node scope opened before a rule takes as children
 * the nodes pushed while the rule ran, when it is closed.
 */
public class JJTSmartsBondTreeParserState {
    private Vector nodes = new Vector();
    /**
     * Saved stack heights of the enclosing open scopes.
     */
    private Vector marks = new Vector();
    private int mark;

    public void reset() {
        nodes.removeAllElements();
        marks.removeAllElements();
        mark = 0;
    }

    private void pushNode(SimpleNode n) {
        nodes.addElement(n);
    }

    /**
     * Popping below the height of the current scope closes that scope.
     */
    public SimpleNode popNode() {
        if (nodes.size() - 1 < mark) {
            popMark();
        }
        SimpleNode n = (SimpleNode) nodes.lastElement();
        nodes.removeElementAt(nodes.size() - 1);
        return n;
    }

    private void popMark() {
        mark = ((Integer) marks.lastElement()).intValue();
        marks.removeElementAt(marks.size() - 1);
    }

    /**
     * Number of nodes pushed in the current scope.
     */
    public int nodeArity() {
        return nodes.size() - mark;
    }

    /**
     * Drops the nodes of n's scope and the scope itself.
     */
    public void clearNodeScope(SimpleNode n) {
        while (nodes.size() > mark) {
            popNode();
        }
        popMark();
    }

    public void openNodeScope(SimpleNode n) {
        marks.addElement(Integer.valueOf(mark));
        mark = nodes.size();
        n.open();
    }

    /**
     * Makes the top num nodes children of n and pushes n.
     */
    public void closeNodeScope(SimpleNode n, int num) {
        popMark();
        while (num-- > 0) {
            SimpleNode c = popNode();
            c.setParent(n);
            n.addChild(c, num);
        }
        n.close();
        pushNode(n);
    }

    /**
     * With condition set, n takes all nodes of its scope as children and is pushed; otherwise
     * the nodes stay for the enclosing scope and n is dropped.
     */
    public void closeNodeScope(SimpleNode n, boolean condition) {
        if (condition) {
            int a = nodeArity();
            popMark();
            while (a-- > 0) {
                SimpleNode c = popNode();
                c.setParent(n);
                n.addChild(c, a);
            }
            n.close();
            pushNode(n);
        } else {
            popMark();
        }
    }
}
