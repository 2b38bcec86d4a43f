package beldetia.marvin.modules.smarts;

/**
 * A node of a parsed SMARTS atom or bond expression. The id is a node kind of
 * SmartsAtomTreeParserTreeConstants or SmartsBondTreeParserTreeConstants; leaves carry the text of
 * their token as image. Id 3 marks a node already applied to an atom, which toSmarts leaves out.
 */
public class SimpleNode {
    private int id;
    private String image;
    private SimpleNode parent;
    private SimpleNode[] children;

    public SimpleNode(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Called when the node's scope opens and closes in the tree building; nothing to do.
     */
    public void open() {
    }

    public void close() {
    }

    public void setParent(SimpleNode parent) {
        this.parent = parent;
    }

    public SimpleNode getParent() {
        return parent;
    }

    /**
     * Puts n at child position i, growing the child array as needed.
     */
    public void addChild(SimpleNode n, int i) {
        if (children == null) {
            children = new SimpleNode[i + 1];
        } else if (i >= children.length) {
            SimpleNode[] c = new SimpleNode[i + 1];
            System.arraycopy(children, 0, c, 0, children.length);
            children = c;
        }
        children[i] = n;
    }

    public SimpleNode getChild(int i) {
        return children[i];
    }

    public int getChildCount() {
        return children == null ? 0 : children.length;
    }

    /**
     * Child i itself, or its child j when child i is an AND node (id 1).
     */
    public SimpleNode getChildAt(int i, int j) {
        SimpleNode child = children[i];
        return child.id == 1 ? child.getChild(j) : child;
    }

    /**
     * The operator nodes (ids 0 to 4) by name, the leaves by their image.
     */
    public String toString() {
        return id < 5 ? SmartsAtomTreeParserTreeConstants.nodeNames[id] : image;
    }

    /**
     * Prints the node, and its subtree one space deeper per level if recursive is set.
     */
    public void dump(String prefix, boolean recursive) {
        System.out.println(prefix + toString());
        if (recursive) {
            for (int i = 0; i < getChildCount(); i++) {
                children[i].dump(prefix + " ", true);
            }
        }
    }

    /**
     * Writes back the part of the expression not applied yet. Operators whose operands are all
     * applied vanish, and an AND over an OR is written with ';' so the OR binds tighter.
     */
    public String toSmarts() {
        switch (id) {
            case 3:
                return "";
            case 4: {
                String s = getChild(0).toSmarts();
                return s.length() == 0 ? "" : "!" + s;
            }
            case 0:
            case 1:
            case 2: {
                String op = ",";
                if (id != 2) {
                    op = "&";
                    for (int i = 0; i < getChildCount(); i++) {
                        if (children[i].id == 2 && children[i].toSmarts().length() != 0) {
                            op = ";";
                        }
                    }
                }
                StringBuffer b = new StringBuffer();
                for (int i = 0; i < getChildCount(); i++) {
                    String s = children[i].toSmarts();
                    if (s.length() != 0) {
                        if (b.length() != 0) {
                            b.append(op);
                        }
                        b.append(s);
                    }
                }
                return b.toString();
            }
            case 8:
                return "$" + image;
            case 9:
                return ":" + image;
            default:
                return image;
        }
    }

    /**
     * Nodes are equal when their ids, images and children are equal.
     */
    public boolean equals(Object o) {
        if (!(o instanceof SimpleNode)) {
            return false;
        }
        SimpleNode n = (SimpleNode) o;
        if (n.id != id || (image == null ? n.image != null : !image.equals(n.image))
                || n.getChildCount() != getChildCount()) {
            return false;
        }
        for (int i = 0; i < getChildCount(); i++) {
            if (!children[i].equals(n.children[i])) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        int h = id * 31 + (image == null ? 0 : image.hashCode());
        for (int i = 0; i < getChildCount(); i++) {
            h = h * 31 + children[i].hashCode();
        }
        return h;
    }
}
