package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Edge joining two nodes. All fields are transient, so only writeObject and readObject carry them,
 * in a fixed order.
 */
public class CEdge implements Serializable {
    
    private static final long serialVersionUID = 5220503088168062320L;
    
    private transient CGraph parent;
    transient int index = 0;

    protected transient CNode node1, node2;

    /**
     * Creates a CEdge object.
     */
    public CEdge(CNode n1, CNode n2) {
        node1 = n1;
        node2 = n2;
    }

    /**
     * Creates a new CEdge instance from another CEdge.
     * @param edge the CEdge instance to be copied.
     */
    protected CEdge(CEdge edge) {
        node1 = edge.getNode1();
        node2 = edge.getNode2();
    }

    /**
     * Returns the first node of the edge.
     */
    public final CNode getNode1() {
        return node1;
    }

    /**
     * Returns the second node of the edge.
     */
    public final CNode getNode2() {
        return node2;
    }

    /**
     * Returns the other node of the edge.
     * @param node the other node is calculated by this
     * known atom of the edge
     */
    public final CNode getOtherNode(CNode node) {
        // Any argument other than node1 yields node1, even a node not on this edge, so callers
        // must pass one of its two nodes.
        return node1 == node ? node2 : node1;
    }

    /**
     * Returns the parent CGraph of the edge or <tt>null</tt>, if it has none.
     */
    public final CGraph getParent() {
        return parent;
    }

    public void swap() {
        CNode tmp = node1;
        node1 = node2;
        node2 = tmp;
        // equals ignores node order, but the swap still changes getNode1/getNode2, so every
        // ancestor graph is told of the change.
        incrementAncestorCounts();
    }

    /**
     * Overrides the default implementation to check equality of edges. Two edges
     * are considered equal, if they consist the same nodes (regardless to the
     * order of nodes). 
     * @param obj the object to compare to
     * @return true if the objects are equal
     */
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof CEdge) {
            CEdge edge = (CEdge)obj;
            CNode n1 = edge.node1, n2 = edge.node2;

            // Nodes are compared by identity and in either order, so a swapped copy equals the
            // original.
            return (n1 == node1 && n2 == node2) ||
                   (n1 == node2 && n2 == node1);
        } else {
            return false;
        }
    }

    /**
     * Overrides {@link java.lang.Object#clone()}
     * @return a newly created cloned instance
     */
    public Object clone() {
        // Only the nodes are copied. The clone has no parent and index 0 until a graph sets them.
        return new CEdge(this);
    }

    /**
     * Overrides {@link java.lang.Object#toString()}
     * @return a string representing the object
     */
    public String toString() {
        String s = super.toString();
        int i = s.lastIndexOf('.');
        // Drops the package prefix, e.g. "beldetia.struc.CEdge@1f" becomes "CEdge@1f".
        return i >= 0 ? s.substring(i+1) : s;
    }

    /**
     * Used for synchronization purposes. Return what have to be synchronized.
     */
    protected final Object getLock() {
        // The parent is read once into a local, so the null test and the call see the same graph.
        // Attached edges share the graph's lock, and a detached edge locks itself.
        CGraph lock = parent;
        return lock != null ? lock.getLock() : this;
    }

    /**
     * Notifies all the ancestor objects of this (possible) new edge added
     * to the molecule
     */
    void incrementAncestorCounts() {
        // The walk starts from node1's parent, not this edge's own parent. With no node1 or no
        // parent, nothing is notified.
        CNode n1 = node1;
        if (n1 != null) {
            CGraph p = n1.getParent();

            if (p != null) {
                do {
                    p.incGrinvCC();
                    p = p.getParent();
                } while (p != null);
            }
        }
    }

    /**
     * Override to pre-calculate properties which decide quickly whether two
     * edges (in different graphs) are similar. It is needed for optimizing
     * search algorithms. Two edges possibly cannot be matched to each other,
     * if the following method returns <i>false</i>.
     */
    public boolean haveEqualProperties(CEdge edge) {
        // suppose equal properties on edges by default
        return true;
    }

    /**
     * Override to decide whether one edge would overrule the other
     * at node merge (reference can also be <i>null</i>)
     */
    protected boolean overridesAtMerge(CEdge edge) {
        return false;
    }


//////////////////////// package functions //////////////////////// 

    void setNode1(CNode node) {
        // Only the field changes. Neither node's edge array nor any change counter is updated.
        node1 = node;
    }

    void setNode2(CNode node) {
        node2 = node;
    }

    int getIndex() {
        return index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    void setParent(CGraph parent) {
        this.parent = parent;
    }

    //------------------ serialization ------------------//

    private void writeObject(ObjectOutputStream out) throws IOException {
        // readObject rejects any version above this value.
        out.writeByte(0);  // version number

        out.writeObject(getNode1());
        out.writeObject(getNode2());
        out.writeInt(index);
        out.writeObject(parent);
    }

    private void readObject(ObjectInputStream in)
             throws ClassNotFoundException, IOException {

        byte ver = in.readByte();

        if (ver > 0) {
            throw new IOException("Cannot deserialize edge with future version (" + ver + ")");
        }

        // Fields must be read back in exactly the order writeObject wrote them.
        node1 = (CNode)in.readObject();
        node2 = (CNode)in.readObject();
        index = in.readInt();
        parent = (CGraph)in.readObject();
    }
}
