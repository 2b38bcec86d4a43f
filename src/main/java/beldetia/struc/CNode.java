package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * The <b>CNode</b> class is the basic implementation of a node in the
 * low-level molecular structure graph representation <b>CGraph</b>.
 *
 */
public abstract class CNode implements Cloneable, Serializable {
    private static final long serialVersionUID = -7646006430497877205L;
    
    transient CGraph parent = null;
    transient int state;

    protected transient int nedges = 0;
    /**
     * Starts with room for 4 edges. Only the first nedges slots are in use, and the rest stay
     * null.
     */
    protected transient CEdge[] edges = new CEdge[4];

    /**
     * Returns the parent CGraph of the node or <tt>null</tt>, if it has none.
     */
    public final CGraph getParent() {
        return parent;
    }

    /**
     * Returns the number of edges connected to this node.
     */
    public final int getEdgeCount() {
        return nedges;
    }

    /**
     * Returns the edge given by the index.
     */
    public final CEdge getEdge(int i) {
        // The index is checked against the array length, not against nedges. A slot past nedges
        // but inside the array returns null.
        return edges[i];
    }

    /**
     * Returns the index of the edge
     * or -1 if the edge isn't incident to the node.
     */
    public final int indexOf(CEdge e) {
        for (int i = 0; i < nedges; ++i) {
            // Matches by CEdge.equals, so a different edge object joining the same two nodes
            // counts as found.
            if (edges[i].equals(e)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the node on the other side of the edge
     * defined by the given index.
     */
    public final CNode getLigand(int i) {
        CEdge e = edges[i];
        CNode a = e.getNode1();
        CNode b = e.getNode2();
        return a == this ? b : a;
    }

    /**
     * Returns the index of the edge connecting this and another node.
     * @param node another node
     */
    public final int getLigandIndex(CNode node) {
        CEdge e = getEdgeTo(node);
        return e == null ? -1 : indexOf(e);
    }

    /**
     * Returns the edge connecting this to another node.
     * @param a another node
     * @see #isBoundTo(CNode)
     */
    public final CEdge getEdgeTo(CNode a) {
        for (int i = 0; i < nedges; i++) {
            CEdge e = edges[i];
            CNode n1 = e.getNode1(), n2 = e.getNode2();

            // The order of the nodes does not matter, which is the same rule as CEdge.equals.
            if ( (n1 == this && n2 == a) || (n1 == a && n2 == this)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Tests whether this node is connected to the parameter node.
     */
    public final boolean isBoundTo(CNode node) {
        return getEdgeTo(node) != null;
    }

    /**
     * Smallest ring through this node. Each ring uses two of its edges, so skipping the last edge
     * still reaches every ring. Ring size is path length plus 1, e.g. a neighbour in a six-ring
     * reaches back in 5 steps, giving 6. With fewer than two edges, or no ring, the result is
     * Integer.MAX_VALUE.
     */
    public final int sringsize() {
        // Starting one below MAX_VALUE keeps min + 1 from overflowing. An unreachable length
        // (MAX_VALUE) is never smaller, so it is never taken.
        int min = Integer.MAX_VALUE - 1;

        for (int i = nedges - 2; i >= 0; --i) {
            CEdge e = edges[i];
            CNode n = e.getOtherNode(this);
            int len = n.shortestPathLength(this, e);

            if (len < min) {
                min = len;
            }
        }
        return min + 1;
    }

    /**
     * Packing the edge array of the node into index is beneficial if addition
     * to the graph won't follow. Packing can save memory and may speed up
     * (indexed) traversing of the edge list.
     */
    public void pack() {
        // An array that is already exactly full is left alone.
        if (nedges >= edges.length) {
            return;
        }
        CEdge[] tmp = new CEdge[nedges];
        for (int i = 0; i < nedges; i++) {
            tmp[i] = edges[i];
        }
        edges = tmp;
    }

    /**
     * override <tt>java.lang.Cloneable</tt> method.
     */
    public abstract Object clone();

    /**
     * Returns a string representation of the object. The base implementation
     * returns the default string representation without the package name.
     * @return a string representation of the object
     */
    public String toString() {
        String s = super.toString();
        int i = s.lastIndexOf('.');
        return i >= 0 ? s.substring(i+1) : s;
    }


//////////////////////// protected functions //////////////////////// 

    /**
     * Adds an edge but does neither increment reference count
     * nor set parent property of the edge
     */
    protected void add(CEdge e) {
        // An edge equal to one already present, even a different object, is ignored.
        if (indexOf(e) >= 0) {
            return;
        }
        if (nedges >= edges.length) { // not enough space for edges
            // Grows by a single slot, so each add beyond capacity copies the whole array.
            CEdge[] tmp = new CEdge[nedges + 1];
            for (int i = 0; i < nedges; i++) {
                tmp[i] = edges[i];
            }
            edges = tmp;
        }
        edges[nedges++] = e;
    }

    /**
     * removes all the edges of the node
     */
    protected void removeAllEdges() {
        nedges = 0;
        // Slots are nulled so removed edges can be collected. The array length is kept.
        for (int i = 0; i < edges.length; i++) {
            edges[i] = null;
        }
    }

    /**
     * Later edges shift down one place, keeping their order. The index n must be below nedges.
     */
    protected void removeEdge(int n) {
        for (int i = n + 1; i < nedges; ++i) {
            edges[i - 1] = edges[i];
        }

        // erase for gc
        edges[--nedges] = null;
    }

    protected void removeEdge(CEdge e) {
        // Walks backwards so removals do not shift entries still to be checked. Matching is by
        // reference here, unlike indexOf, which uses equals.
        for (int i = nedges - 1; i >= 0; i--) {
            if (edges[i] == e) {
               removeEdge(i);
            }
        }
    }

    /**
     * Used for synchronization purposes. Return what have to be synchronized.
     */
    protected final Object getLock() {
        CGraph lock = parent;
        return lock != null ? lock.getLock() : this;
    }


    /**
     * Static bridges that let subclasses reach the package-private edge setters.
     */
    protected static void setNode1(CEdge e, CNode node) {
        e.setNode1(node);
    }

    protected static void setNode2(CEdge e, CNode node) {
        e.setNode2(node);
    }

//////////////////////// package functions //////////////////////// 

    /**
     * Notifies all the ancestor objects of this (possible) new node
     * added to the molecule
     */
    void incrementAncestorCounts() {
        CGraph p = parent;
        if (p != null) {
            do {
                p.incGrinvCC();
                p = p.getParent();
            } while (p != null);
        }
    }

    /**
     * Breadth-first search for the given node without using the given edge.
     * Returns the number of steps or Integer.MAX_VALUE if it is unreachable.
     */
    private int shortestPathLength(CNode n, CEdge ee) {
        Vector traversed = new Vector();
        Vector front = new Vector();
        Vector nextFront = new Vector();        
        int len = 0;
        
        front.addElement(this);
        
        // The start node is at distance 0, so neighbours of the round-len front are at distance
        // len + 1.
        for ( ; front.size()>0; ++len) {
            for (int i = front.size() - 1; i >= 0; --i) {
                traversed.addElement(front.elementAt(i));            
            }
            
            nextFront.removeAllElements();
            for (int i = front.size() - 1; i >= 0; --i) {
                CNode cn = (CNode)front.elementAt(i);
                CEdge[] ledges = cn.edges;
            
                for (int j = cn.nedges - 1; j >= 0; --j) {
                    CEdge e = ledges[j];
                        
                    // Any edge equal to the excluded one, meaning the same node pair, is skipped.
                    if (!e.equals(ee)) {
                        CNode nn = e.getOtherNode(cn);
                        
                        if (nn == n) {
                            return len + 1;
                        }
                        if (!traversed.contains(nn)) {
                            nextFront.addElement(nn);
                        }
                    }
                }
            }
            front.removeAllElements();
            for (int i = nextFront.size() - 1; i >= 0; --i) {
                front.addElement(nextFront.elementAt(i));
            }
        }
        // sringsize relies on this value never being less than its running minimum.
        return Integer.MAX_VALUE;
    }

    /**
     * Tests whether the edges of this and the given node can be paired
     * one to one by their properties.
     */
    public boolean haveSimilarEdges(CNode n) {
        // Each edge here claims the first still-unclaimed edge of n with equal properties. An edge
        // left without a partner means failure.
        if (nedges != n.nedges) {
            return false;
        }

        boolean[] equiv = new boolean[nedges];

        for (int i = 0; i < nedges; i++) {
            int j = 0;
            for (; j < nedges; j++) {
                if (!equiv[j] && getEdge(i).haveEqualProperties(n.getEdge(j))) {
                    equiv[j] = true;
                    break;
                }
            }
            if (j == nedges) {
                return false;
            }
        }
        return true;
    }

    /**
     * Override to pre-calculate properties which decide quickly whether two
     * nodes (in different graphs) are similar. It is needed for optimizing
     * search algorithms. Two atoms possibly cannot be matched to each other,
     * if the following method returns <i>false</i>.
     */
    public boolean haveEqualProperties(CNode n) {
        // suppose equal properties on nodes by default
        return true;
    }


    //------------------ serialization ------------------//

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0);  // version number

        // The count is written as a short, so it round-trips only up to 32767 edges.
        out.writeShort(nedges);
        // write node references through edges
        for (int i = 0; i < nedges; i++) {
            out.writeObject(edges[i]);
        }

        out.writeInt(state);
        out.writeObject(parent);
    }

    private void readObject(ObjectInputStream in)
             throws ClassNotFoundException, IOException {

        byte ver = in.readByte();

        if (ver > 0) {
            throw new IOException("Cannot deserialize node with future version (" + ver + ")");
        }

        // The same order as writeObject. The array is sized exactly to the count, so a later add
        // grows it by one.
        nedges = in.readShort();
        edges = new CEdge[nedges];
        for (int i = 0; i < nedges; i++) {
            edges[i] = (CEdge)in.readObject();
        }

        state = in.readInt();
        parent = (CGraph)in.readObject();
    }
}
