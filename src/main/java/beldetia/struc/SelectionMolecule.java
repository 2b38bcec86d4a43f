/*
 * A molecule graph that holds references to nodes and edges and rebuilds its adjacency tables,
 * ctab and btab, from just those members. Each change to the node or edge lists calls resetCtab so
 * the tables are built again later. regenCtabs keeps only those edges where both the edge and its
 * other node are in this graph. fuse0 merges another graph, skipping items already present.
 */
package beldetia.struc;

public class SelectionMolecule extends MoleculeGraph {

    protected boolean isRealNodeParent() {
        return false;
    }

    public void setEdge(int i, CEdge edge) {
        edges[i] = edge;
        resetCtab();
    }

    public void add(CEdge edge) {
        addEdge0(edge);
        resetCtab();
    }

    /**
     * Swapping changes node indices, so the cached tables must be rebuilt.
     */
    public void swapNodes(int i, int j) {
        CNode node = nodes[i];
        nodes[i] = nodes[j];
        nodes[j] = node;
        resetCtab();
    }

    public void removeNode(CNode node) {
        removeNode(node,0);
    }
    public void removeNode(int index) {
        removeNode(index,0);
    }

    public void removeEdge(CEdge edge) {
        removeEdge(edge,0);
    }
    public void removeEdge(int index) {
        removeEdge(index,0);
    }

    protected void addNode0(CNode node) {
        super.addNodeWithoutChangingIt(node);
        resetCtab();
    }
    protected void setNode0(int i, CNode node) {
        // Unlike setEdge, this does not call resetCtab.
        nodes[i] = node;
    }

    protected void addEdge0(CEdge edge) {
        super.addEdgeWithoutChangingIt(edge);
        resetCtab();
    }


    protected void regenCtabs() {
        // IMPORTANT : it contains edges as well because that is a neigbour list
        int len = nodeCount;
        // ctab[i] lists the indices of node i's neighbours inside this graph, and btab[i][j] holds
        // the index of the edge joining i and j, or -1.
        ctab = new int[len][];
        btab = new int[len][];
        // A scratch buffer reused for every row and trimmed by the copy into ctab[i].
        int b[] = new int[len];

        // first row is filled with -1, then copied to the other rows
        for(int i = 0; i < len; i++) {
            btab[i] = new int[len];
            // Row 0 is filled with -1 as the rows are allocated, then copied into every other row.
            btab[0][i] = -1;
        }
        for(int i = 1; i < len; i++) {
            System.arraycopy(btab[0], 0, btab[i], 0, len);
        }

        for(int i = 0; i < len; i++) {
            CNode n = nodes[i];
            int ne = 0;
            for(int l = 0, len2 = n.getEdgeCount(); l < len2; l++) {
                CEdge e = n.getEdge(l);
                CNode so = e.getOtherNode(n);
                int ei = findEdge(e);
                // An edge that is not in this graph, or that leads to a node outside it, is
                // skipped. A node whose edges all lead outside gets an empty ctab row.
                if(ei < 0) continue;
                int sj = findNode(so);
                if(sj < 0) continue;
                // found edge to a defined node too
                b[ne++] = sj;
                btab[i][sj] = ei;
            }
            // repack
            ctab[i] = new int[ne];
            System.arraycopy(b, 0, ctab[i], 0, ne);
        }
    }

    protected void fuse0(CGraph g) {
        if(g instanceof MoleculeGraph) {
            MoleculeGraph g1 = (MoleculeGraph)g;
            updateDim(g1);
        }
        // The counts before merging show whether anything was added.
        int lastAt = nodeCount;
        int lastCo = edgeCount;

        for(int i = 0, lim = g.getNodeCount(); i < lim; i++) {
            CNode n = g.getNode(i);
            int ind = indexOf(n);
            // Nodes already present are skipped, so fusing the same graph twice adds nothing.
            if(ind >= 0)
                continue;
            addNode0(n);
        }

        for(int i = 0, lim = g.getEdgeCount(); i < lim; i++) {
            CEdge e = g.getEdge(i);
            int ind = indexOf(e);
            if(ind >= 0) continue;
            addEdge0(e);
        }

        if(nodeCount != lastAt || edgeCount != lastCo) {
            resetCtab();

        }
    }

    public void transform(CTransform3D trans) {
        transform(trans, true);
    }

    public void clonecopy(CGraph g) {
        // g is the target copy. After the base copy, each node and edge in g is stamped with g as
        // its parent and with its position in g.
        super.clonecopy(g);
        for(int i = 0, lim = g.getNodeCount(); i < lim; i++) {
            CNode n = g.getNode(i);
            n.parent = g;
            n.state = i;
        }
        for(int i = 0, lim = g.getEdgeCount(); i < lim; i++) {
            CEdge e = g.getEdge(i);
            e.setParent(g);
            e.setIndex(i);
        }
    }

    public Object clone() {
        SelectionMolecule mol = new SelectionMolecule();
        clonecopy(mol);
        return mol;
    }
}
