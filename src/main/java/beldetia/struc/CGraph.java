/*
 * Keeps a graph as ordered arrays of CNode and CEdge objects, and keeps each owned element's
 * parent and position fields in step with its slot. Every structural change calls resetCtab, which
 * walks up the parent chain, drops the cached connection and bond tables, fragment ids and ring
 * set, and bumps the invariant change counter. getCtab, getBtab, getFragIds and getSSSR then
 * rebuild those views lazily from the nodes' own edge lists. Fragment extraction copies connected
 * components into other graphs using these tables. Cloning rewires copied edges onto copied nodes,
 * and serialization writes only the structure and the parent links.
 */
package beldetia.struc;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

public class CGraph implements Cloneable, Serializable {

    private static final long serialVersionUID = 6209968193612740707L;

	/**
	 * Starting length of the node and edge arrays for the parentless constructors, and the length
	 * removeAll and removeAllEdges reset to.
	 */
	protected static final int INITIAL_CAPACITY = 32;

	/**
	 * Removal modes are bit masks tested against RMCLEANUP_EDGES, so RMCLEANUP_ALL (-1, every bit
	 * set) detaches edges from their end nodes and RMCLEANUP_NONE leaves node edge lists alone.
	 */
	public final static int RMCLEANUP_NONE = 0;
	public final static int RMCLEANUP_ALL = -1;
	public final static int RMCLEANUP_EDGES = 1;
	/**
	 * Flags for clearCachedInfo; both currently drop only the saved snapshot stack.
	 */
	public final static int CACHE_REMOVE_ALL = 0;
	public final static int CACHE_REMOVE_CACHEMEMORY = 1;

	/**
	 * Root of the hierarchy: a parentless graph points to itself, and a child copies its parent's
	 * root, so every graph built under one root shares this object.
	 */
	protected transient CGraph superGraph;
	/**
	 * Null for a root graph; resetCtab and resetGrinvInParents follow this link upward.
	 */
	protected transient CGraph parentGraph;

	/**
	 * Only the first nodeCount slots are meaningful; a node owned by this graph stores its slot
	 * number in its state field.
	 */
	protected transient CNode[] nodes;
	protected transient int nodeCount;
	protected transient CEdge[] edges;
	protected transient int edgeCount;

	/*
	 * sssr/ctab
	 */
	protected transient int[][] sssr = null; /* set of smallest rings (original)*/
	/**
	 * ctab[i] lists the indexes of node i's neighbours inside this graph, built together with btab
	 * by regenCtabs.
	 */
	protected transient int[][] ctab = null; /* connection table */
	/**
	 * btab[i][j] is the index in edges of the edge joining nodes i and j, or -1; resetCtab clears
	 * only ctab, so btab is valid only while ctab is non-null.
	 */
	protected transient int[][] btab = null; /* bond table */

	/**
	 * fragIds[i] is node i's component number, 0 to nFrags-1, numbered in order of each
	 * component's lowest node index.
	 */
	protected transient int[] fragIds = null;
	protected transient int nFrags = 0;

	/** the graph invariant cache **/
	protected transient int[] grinv = null;
	/** grinv options flag word **/
	protected int grinvOptions = 0;
	/** number of different graph invariants */
	protected transient int nGrinv = 0;
	/**
	 * Incremented on every cache reset; saveCache records it and restoreCache compares against it
	 * to detect intervening changes.
	 */
	protected transient long grinvCC = 0;

	/**
	 * Stack of snapshots pushed by saveCache and popped by restoreCache.
	 */
	protected transient Vector cacheMemory;

	/*
	 * CONSTRUCTORs
	 */

	public CGraph(CGraph parentGraph, int ncount, int ecount) {
		// Arrays start with the requested capacities but hold no elements; counts start at zero.
		this.nodes = new CNode[ncount];
		this.edges = new CEdge[ecount];
		this.nodeCount = 0;
		this.edgeCount = 0;
		if (parentGraph != null) {
			this.superGraph = parentGraph.superGraph;
			this.parentGraph = parentGraph;
		} else {
			this.superGraph = this;
			this.parentGraph = null;
		}
	}

	public CGraph(CGraph parentGraph) {
		this(parentGraph, INITIAL_CAPACITY, INITIAL_CAPACITY);
	}

	public CGraph() {
		this(null, INITIAL_CAPACITY, INITIAL_CAPACITY);
	}

	protected boolean isRealNodeParent() {
		return true;
	}

	public Vector getNodeVector() {
		Vector v = new Vector(nodeCount);
		for (int i = 0; i < nodeCount; i++) {
			v.addElement(nodes[i]);
		}
		return v;
	}

	public Vector getEdgeVector() {
		Vector v = new Vector(edgeCount);
		for (int i = 0; i < edgeCount; i++) {
			v.addElement(edges[i]);
		}
		return v;
	}

	public int getNodeCount() {
		return nodeCount;
	}

	public CNode getNode(int i) {
		return nodes[i];
	}

	/**
	 * setNode0 takes ownership of the new node; the node previously in that slot keeps its old
	 * parent and state.
	 */
	public void setNode(int i, CNode newNode) {
		setNode0(i, newNode);
		resetCtab();
	}

	/**
	 * Inserts a node at the specified position.
	 */
	public final void insertNode(int position, CNode node) {
		// Opening a null slot first shifts later nodes and renumbers them, so setNode only has to
		// fill the gap.
		insertNullNodes(position, 1);
		setNode(position, node);
	}

	/**
	 * Inserts <code>howmany</code> pieces of <code>null</code>'s to the specified position.
	 */
	protected void insertNullNodes(int position, int howmany) {
		if (howmany < 0) {
			throw new IllegalArgumentException("cannot insert " + howmany + " atoms");
		}
		if (howmany == 0) {
			return;
		}
		if (nodeCount + howmany <= nodes.length) {
			System.arraycopy(nodes, position, nodes, position + howmany, nodeCount - position);
			for (int i = position; i < position + howmany; i++) {
				nodes[i] = null;
			}
		} else {
			CNode[] nodes2 = new CNode[nodeCount + howmany];
			System.arraycopy(nodes, 0, nodes2, 0, position);
			System.arraycopy(nodes, position, nodes2, position + howmany, nodeCount - position);
			nodes = nodes2;
		}
		nodeCount += howmany;
		// Only nodes owned by this graph are renumbered, because a foreign node's state is its
		// position in its own parent graph.
		for (int i = position + howmany; i < nodeCount; i++) {
			CNode n = getNode(i);
			if ((n != null) && (n.getParent() == this)) {
				n.state += howmany;
			}
		}
		resetCtab();
	}

	/**
	 * Inserts a bond at the specified position.
	 */
	public final void insertEdge(int position, CEdge bond) {
		insertNullEdges(position, 1);
		setEdge(position, bond);
	}

	/**
	 * Inserts <code>howmany</code> pieces of <code>null</code>'s to the specified position.
	 */
	protected void insertNullEdges(int position, int howmany) {
		if (howmany < 0) {
			throw new IllegalArgumentException("cannot insert " + howmany + " bonds");
		}
		if (howmany == 0) {
			return;
		}
		if (edgeCount + howmany <= edges.length) {
			System.arraycopy(edges, position, edges, position + howmany, edgeCount - position);
			for (int i = position; i < position + howmany; i++) {
				edges[i] = null;
			}
		} else {
			CEdge[] edges2 = new CEdge[edgeCount + howmany];
			System.arraycopy(edges, 0, edges2, 0, position);
			System.arraycopy(edges, position, edges2, position + howmany, edgeCount - position);
			edges = edges2;
		}
		edgeCount += howmany;
		for (int i = position + howmany; i < edgeCount; i++) {
			CEdge b = getEdge(i);
			if ((b != null) && (b.getParent() == this)) {
				b.index += howmany;
			}
		}
		resetCtab();
	}

	/* EDGE ITERATION */

	public int getEdgeCount() {
		return edgeCount;
	}

	public CEdge getEdge(int i) {
		return edges[i];
	}

	/**
	 * If the new edge is a different object that equals the old one, every node of this graph that
	 * lists the old object is switched to the new one. Then the slot is filled, the edge is taken
	 * over and registered with both end nodes. A null newEdge throws NullPointerException at the
	 * equals call.
	 */
	public void setEdge(int i, CEdge newEdge) {

		CEdge oldEdge = edges[i];
		if (newEdge != oldEdge && newEdge.equals(oldEdge)) {
			for (int inode = 0; inode < nodeCount; inode++) {
				CNode n = nodes[inode];
				for (int iedge = 0; iedge < n.getEdgeCount(); iedge++) {
					if (n.getEdge(iedge) == oldEdge) {
						n.edges[iedge] = newEdge;
					}
				}
			}
		}
		edges[i] = newEdge;
		newEdge.setParent(this);
		newEdge.setIndex(i);
		newEdge.getNode1().add(newEdge);
		newEdge.getNode2().add(newEdge);
		resetCtab();
	}

	/* MODIFYING METHODS */

	public void add(CNode node) {
		// Appends at the end; addNode0 grows the array to 2*(count+1) when it is full.
		addNode0(node);
		resetCtab();
	}

	/**
	 * Appends the edge, takes ownership and registers it in both end nodes' edge lists.
	 */
	public void add(CEdge edge) {
		addEdge0(edge);
		edge.getNode1().add(edge);
		edge.getNode2().add(edge);
		resetCtab();
	}

	/**
	 * Removes the specified node.
	 */
	public void removeNode(CNode node) {
		removeNode(node, RMCLEANUP_ALL);
	}

	public void removeNode(int i) {
		removeNode(i, RMCLEANUP_ALL);
	}

	public void removeEdge(CEdge edge) {
		removeEdge(edge, RMCLEANUP_ALL);
	}

	public void removeEdge(int i) {
		removeEdge(i, RMCLEANUP_ALL);
	}

	/**
	 * Clears the graph's edge array and every node's edge list; the edge objects keep whatever
	 * parent and index fields they had.
	 */
	public void removeAllEdges() {
		edges = new CEdge[INITIAL_CAPACITY];
		edgeCount = 0;
		int nc = nodeCount;
		for (int i = nc - 1; i >= 0; i--) {
			nodes[i].removeAllEdges();
		}
		resetCtab();
	}

	/**
	 * Drops both arrays only; the former nodes and edges keep their parent, position and edge-list
	 * fields.
	 */
	public void removeAll() {
		nodeCount = 0;
		edgeCount = 0;
		nodes = new CNode[INITIAL_CAPACITY];
		edges = new CEdge[INITIAL_CAPACITY];
		resetCtab();
	}

	/**
	 * Removes all edges that have a vertex that is not in the graph.
	 */
	public void regenEdges() {
		Vector edgevector = new Vector();
		for (int i = 0; i < nodeCount; i++) {
			CNode n = nodes[i];
			int bu = n.nedges;
			CEdge[] ebu = n.edges;
			for (int j = 0; j < bu; j++) {
				CEdge b = ebu[j];
				// Vector.contains compares with equals, so an edge reached from both of its ends
				// is kept once.
				if (!edgevector.contains(b)) {
					CNode n2 = b.getOtherNode(n);
					if (findNode(n2) >= 0) {
						edgevector.addElement(b);
					}
				}
			}
		}
		edges = new CEdge[edgevector.size()];
		edgeCount = 0;
		for (int i = 0; i < edgevector.size(); i++) {
			addEdge0((CEdge) edgevector.elementAt(i));
		}
		resetCtab();
	}

	/**
	 * Returns the edge array.
	 */
	public CEdge[] getEdgeArray() {
		// Returns a copy trimmed to edgeCount, so the caller can change it without affecting the
		// graph.
		CEdge[] ret = new CEdge[edgeCount];
		System.arraycopy(edges, 0, ret, 0, edgeCount);
		return ret;
	}

	/**
	 * Sort edges according to the 
	 * specified order array.
	 * Edges that is not in the array will follow the sorted 
	 * ones.
	 */
	public void sortEdgesAccordingTo(CEdge[] order) {
		boolean unsorted = false;
		for (int cEdge = 0; cEdge < edgeCount; cEdge++) {
			CEdge su = edges[cEdge];
			int eIndex = Integer.MAX_VALUE;
			int k = 0;
			for (; k < order.length; k++) {
				if (su.equals(order[k])) {
					eIndex = k;
					break;
				}
			}
			for (int oEdge = cEdge+1; oEdge < edgeCount; oEdge++) {
				CEdge su2 = edges[oEdge];
				int e2Index = Integer.MAX_VALUE;
				k = 0;
				for (; k < order.length; k++) {
					if (su2.equals(order[k])) {
						e2Index = k;
						break;
					}
				}
				if (eIndex > e2Index) {
					/* swap! */
					edges[cEdge] = su2;
					edges[oEdge] = su;
					// Only owned edges carry this graph's slot number, so only they are
					// renumbered.
					if (su2.getParent() == this) {
						su2.setIndex(cEdge);
					}
					if (su.getParent() == this) {
						su.setIndex(oEdge);
					}
					su = su2;
					eIndex = e2Index;
					unsorted = true;
				}
			}
		}

		// Caches are invalidated only if at least one swap happened.
		if (unsorted) {
			resetCtab();
		}
	}

	/**
	 * An owned node's state is trusted as its slot; otherwise the array is searched by identity,
	 * giving -1 when absent.
	 */
	public int indexOf(CNode n) {
		return (n.getParent() == this) ? n.state : findNode(n);
	}

	/**
	 * Foreign edges are searched with equals, not identity, so an equal but distinct edge object
	 * counts as present.
	 */
	public int indexOf(CEdge b) {
		return (b.getParent() == this) ? b.getIndex() : findEdge(b);
	}

	/**
	 * Any argument that is not a CNode is cast to CEdge, so other types throw ClassCastException.
	 */
	public boolean contains(Object obj) {
		if (obj instanceof CNode) {/*chem object is node - OR node is extended from it*/
			return (indexOf((CNode)obj) != -1);
		} else {/* chem object is bond*/
			return (indexOf((CEdge)obj) != -1);
		}
	}

	/**
	 * @return true if the graph is empty, i.e. node=edge=0 
	 */
	public boolean isEmpty() {
		return (getNodeCount() == 0) && (getEdgeCount() == 0);
	}

	/**
	 * Equal node and edge counts are required first. Then each node of this graph must pair with a
	 * not-yet-matched node of g2 that has the same invariant value, equal properties and similar
	 * edges. Only the first unmatched node with that invariant is tried, and a property mismatch
	 * there returns false. Invariants come from getGrinv, which throws in this base class unless a
	 * subclass supplies them.
	 */
	public boolean isSimilarTo(CGraph g2) {
		int nc = getNodeCount();
		if ((nc != (g2).getNodeCount()) || (getEdgeCount() != g2.getEdgeCount()))
			return false;

		int inv1[] = getGrinv();
		int inv2[] = g2.getGrinv();

		boolean matched[] = new boolean[inv2.length];
		// Compare for equal nodes
		for (int i = 0; i < inv1.length; i++) {
			CNode n1 = getNode(i);
			int j;
			for (j = 0; j < inv2.length; j++) {
				if (!matched[j] && inv2[j] == inv1[i]) {
					CNode n2 = g2.getNode(j);
					if (!n2.haveEqualProperties(n1) || !n2.haveSimilarEdges(n1)) {
						return false;
					}
					matched[j] = true;
					break;
				}
			}
			if (j == inv2.length) {
				// no matching node found
				return false;
			}
		}
		return true;
	}

	/**
	 * A node not found in this graph is ignored.
	 */
	public void removeNode(CNode node, int mode) {
		int i = indexOf(node);
		if (i >= 0) {
			removeNodeAt(i, mode); 
		}
	}

	public void removeNode(int i, int mode) {
		removeNodeAt(i, mode); 
	}

	/**
	 * Shifts later nodes left, clears the freed last slot, detaches the node if owned and
	 * decrements the state of owned later nodes. It then removes the node's edges from this graph
	 * with the same mode. The removed node's state field is left unchanged.
	 */
	private void removeNodeAt(int i, int mode) {
		CNode node = nodes[i];
		CEdge edges[] = node.edges;

		nodeCount--;
		System.arraycopy(nodes, i + 1, nodes, i, nodeCount - i);
		nodes[nodeCount] = null;

		if (node.getParent() == this) {
			node.parent = null;
		}

		for (int j = nodeCount - 1; j >= i; j--) {
			CNode n2 = getNode(j);
			if (n2.getParent() == this) {
				n2.state--;
			}
		}

		// The edge list is walked from its end, so cleanup that removes entries from the node's
		// list does not shift entries not yet visited.
		for (int b = node.nedges - 1; b >= 0; b--) {
			removeEdge(edges[b], mode);
		}
		resetCtab();
	}

	/**
	 * Searches by identity and removes only the first match; an edge not held is ignored.
	 */
	protected void removeEdge(CEdge edge, int mode) {
		int edgeC = edgeCount;
		for (int i = 0; i < edgeC; i++) {
			if (edges[i] == edge) {
				removeEdgeAt(i, mode);
				return;
			}
		}
	}

	protected void removeEdge(int i, int mode) {
		removeEdgeAt(i, mode);
	}

	/**
	 * Mirrors removeNodeAt for edges. With RMCLEANUP_EDGES set (for example -1 & 1 = 1) the edge
	 * is also dropped from both end nodes' lists; with RMCLEANUP_NONE the nodes keep listing it.
	 */
	private void removeEdgeAt(int i, int mode) {
		CEdge edge = edges[i];

		edgeCount--;
		System.arraycopy(edges, i + 1, edges, i, edgeCount - i);
		edges[edgeCount] = null;

		if (edge.getParent() == this) {
			edge.setParent(null);
		}

		for (int j = edgeCount - 1; j >= i; j--) {
			CEdge b2 = getEdge(j);
			if (b2.getParent() == this) {
				b2.setIndex(b2.getIndex() - 1);
			}
		}

		if ((mode & RMCLEANUP_EDGES) != 0) {
			CNode n1 = edge.getNode1();
			CNode n2 = edge.getNode2();
			if (n1 != null) {
				n1.removeEdge(edge);
			}
			if (n2 != null) {
				n2.removeEdge(edge);
			}
		}
		resetCtab();
	}

	/**
	 * Nodes and edges of graph missing here are appended and taken over. Ones already present are
	 * re-owned with their existing slot, even if another graph owned them. A newly added edge is
	 * also put in the edge list of each owned end node that holds this graph and does not list it
	 * yet. Caches are reset only when a count changed.
	 */
	protected void fuse0(CGraph graph) {
		int oldNodeCount = nodeCount;
		int oldEdgeCount = edgeCount;
		for (int i = 0; i < graph.getNodeCount(); i++) {
			CNode node = graph.getNode(i);
			int index = indexOf(node);
			if (index < 0) {
				addNode0(node);
			} else {
				node.parent = this;
				node.state = index;
			}
		}
		for (int i = 0; i < graph.getEdgeCount(); i++) {
			CEdge edge = graph.getEdge(i);
			int index = indexOf(edge);
			if (index < 0) {
				addEdge0(edge);
				if (edge.getParent() == this) {
					CNode nd = edge.getNode1();
					if ((nd.getParent() == this) && (nd.indexOf(edge) < 0) && contains(nd)) {
						nd.add(edge);
					}
					nd = edge.getNode2();
					if ((nd.getParent() == this) && (nd.indexOf(edge) < 0) && contains(nd)) {
						nd.add(edge);
					}
				}
			} else {
				edge.setParent(this);
				edge.setIndex(index);
			}
		}
		if (((oldNodeCount != this.nodeCount) || (oldEdgeCount != this.edgeCount))) {
			resetCtab();
		}
	}

	/**
	 * Fuses the graph object with the graph specified as
	 * the parameter.
	 * Vertices and edges that are already in this graph
	 * are not added again.
	 */
	public void fuse(CGraph graph) {
		fuse0(graph);
	}

	/**
	 * Moves n2's edges onto n1, then removes n2. Each edge's n2 endpoint is rewritten to n1, and
	 * an edge that becomes a loop on n1 is removed from n2, from n1 and from the graph. If n1
	 * already lists the edge, overridesAtMerge picks the survivor a2; both edges are removed, a2
	 * is re-added and the loser a1 is removed from the far node's list. Any other edge is added to
	 * the graph, or to n1's list if already held. Finally n1 and all its edges are made members of
	 * this graph.
	 */
	public void mergeNodes(CNode n1, CNode n2) {
		if (n1 != n2) {
			/*edges of n1 and n2 are merged*/
			for (int k = n2.nedges - 1; k >= 0; k--) {
				CEdge edge = n2.edges[k];
				int ei = indexOf(edge);
				if (edge.getNode1() == n2) {
					edge.setNode1(n1);
				}
				if (edge.getNode2() == n2) {
					edge.setNode2(n1);
				}
				/*n1 edges has index n2elem*/
				int n2elem = n1.indexOf(edge);
				/*edge is loop, edge is removed*/
				if ((edge.getNode1() == n1) && (edge.getNode2() == n1)) {
					n2.removeEdge(k);
					if (n2elem >= 0) { /*there is both n1and n2and edge*/
						n1.removeEdge(n2elem);
					}
					if (ei >= 0) {
						removeEdge(ei);
					}
				} else {
					/*n2elem is found in n1 neighbours: one bond between n1-n2*/
					if (n2elem >= 0) {
						CEdge a1 = n1.edges[n2elem];
						CEdge a2 = edge;
						if (a2.overridesAtMerge(a1)) {
							n1.edges[n2elem] = a2;
						} else {
							a1 = edge;
							a2 = n1.edges[n2elem];
						}
						removeEdge(a1);/*ZapEdge if it's in graph now or later */
						removeEdge(a2);/*ZapEdge if it's in graph now or later */
						add(a2);

						CNode nnn = a2.getOtherNode(n1);
						for (int n1z = nnn.nedges - 1; n1z >= 0; n1z--) {
							if (nnn.edges[n1z] == a1) {
								nnn.removeEdge(n1z);
								break;
							}
						}
					} else {
						/*n1 is in graph*/
						if (contains(n1)) {
							/*edge is not in graph yet*/
							if (!contains(edge)) {
								add(edge);
							} else {
								/*edge is in graph, adding to n1*/
								n1.add(edge);
							}
						} else {
							/*n1 is not the graph, edge must be added*/
							n1.add(edge);
						}
					}
				}

			}
			// Emptying n2's list first keeps removeNode from taking the transferred edges out of
			// this graph along with it.
			n2.removeAllEdges();
			removeNode(n2);
		}

		/*n1 is not in graph*/
		if (!contains(n1)) {
			add(n1);
		}

		for (int k = 0; k < n1.nedges; k++) {
			CEdge bb = n1.edges[k];
			if (!contains(bb)) { /*also adding new edges*/
				add(bb);
			}
		}
		resetCtab();
	}


	/**
	 * Returns true if the parameter graph has at least one node
	 * and all of its nodes are in this graph.
	 */
	public boolean contains(CGraph el) {
		int nc = el.getNodeCount();
		for (int i = 0; i < nc; i++) {
			if (indexOf(el.getNode(i)) < 0) {
				return false;
			}
		}
		return nc != 0;
	}

	/*-----------------------------------------------------
	 * FOLLOWING METHODS SUPPORT CLONE AND
	 * SERIALIZABLE
	 *-----------------------------------------------------*/

	protected void clonecopy(CGraph cg) {
		// A root source makes the copy its own root; for a child source, cg's existing parent
		// links are kept.
		if (parentGraph == null) {
			cg.superGraph = cg;
			cg.parentGraph = null;
		}

		cg.nodes = new CNode[nodeCount];
		cg.nodeCount = 0;

		for (int j = 0; j < nodeCount; j++) {
			CNode n = nodes[j];
			CNode clonev = (CNode) n.clone();
			clonev.nedges = n.nedges;
			clonev.edges = new CEdge[n.nedges];
			System.arraycopy(n.edges, 0, clonev.edges, 0, n.nedges);
			cg.addNode0(clonev);
		}

		cg.edges = new CEdge[edgeCount];
		cg.edgeCount = 0;
		for (int j = 0; j < edgeCount; j++) {
			cg.addEdge0((CEdge) edges[j].clone());
		}

		int f = 0;
		int upTo = nodeCount;
		for (int j = 0; j < upTo; j++) {
			CNode n = nodes[j];
			CNode clonev = cg.nodes[j];
			for (int k = n.nedges - 1; k >= 0; k--) {
				CEdge edge = n.edges[k];
				int l = indexOf(edge);
				if (l >= 0) {
					edge = cg.edges[l];
					clonev.edges[k] = edge;

					if (edge.getNode1() == n) {
						edge.setNode1(clonev);
					}
					if (edge.getNode2() == n) {
						edge.setNode2(clonev);
					}

				} else {/*This shouldn't occur*/
					clonev.removeEdge(k);
					f = 1;
				}
			}
		}
		if ((ctab != null) && (f == 0)) {
			cg.ctab = new int[ctab.length][];
			for (int i = 0; i < ctab.length; i++) {
				cg.ctab[i] = new int[ctab[i].length];
				System.arraycopy(ctab[i], 0, cg.ctab[i], 0, ctab[i].length);
			}
		} else {
			cg.ctab = null;
		}

		if ((btab != null) && (f == 0)) {
			cg.btab = new int[btab.length][];
			for (int i = 0; i < btab.length; i++) {
				cg.btab[i] = new int[btab[i].length];
				System.arraycopy(btab[i], 0, cg.btab[i], 0, btab[i].length);
			}
		} else {
			cg.btab = null;
		}

		if (grinv != null) {
			cg.grinv = new int[grinv.length];
			System.arraycopy(grinv, 0, cg.grinv, 0, grinv.length);
		} else {
			cg.grinv = null;
		}

		cg.nGrinv = nGrinv;
		cg.grinvCC = grinvCC;
		cg.grinvOptions = grinvOptions;
	}

	/**
	 * Shallow copy: cg gets its own arrays but holds the same node and edge objects and shares the
	 * cached tables. The elements' parent and position fields still refer to this graph.
	 */
	public void clonelesscopy(CGraph cg) {
		if (parentGraph == null) {
			cg.superGraph = cg;
		}

		cg.nodes = new CNode[nodeCount];
		cg.nodeCount = nodeCount;
		System.arraycopy(nodes, 0, cg.nodes, 0, nodeCount);
		cg.edges = new CEdge[edgeCount];
		cg.edgeCount = edgeCount;
		System.arraycopy(edges, 0, cg.edges, 0, edgeCount);
		cg.ctab = ctab;
		cg.btab = btab;
		cg.grinv = grinv;
		cg.nGrinv = nGrinv;
		cg.grinvCC = grinvCC;
		cg.grinvOptions = grinvOptions;
	}

	/**
	 * Builds a plain CGraph, so a subclass instance is cloned into a base-class graph unless the
	 * subclass overrides this.
	 */
	public Object clone() {
		CGraph g = new CGraph();
		clonecopy(g);
		return g;
	}

	/**
	 * Strips the package from Object.toString, turning "pkg.Name@hash" into "Name@hash".
	 */
	public String toString() {
		String retval = super.toString();
		int i = retval.lastIndexOf('.');
		return (i >= 0) ? retval.substring(i + 1) : retval;
	}

	/**
	 * Returns the set of smallest ring.
	 */
	public final int[][] getSSSR() {
		if (sssr == null) {
			CallbackIface moduleCallback = (CallbackIface) MarvinModule.load("SSSR", null);
			moduleCallback.callback("setGraph", this);
			sssr = (int[][]) moduleCallback.callback("findSSSR", null);
		}
		return sssr;
	}

	/**
	 * Returns the connection table for the graph.
	 */
	public int[][] getCtab() {
		// regenCtabs builds ctab and btab together.
		if (ctab == null) {
			regenCtabs();
		}
		return ctab;
	}

	/**
	 * Returns the bond table for the graph.
	 */
	public int[][] getBtab() {
		// Tests ctab rather than btab because resetCtab nulls only ctab, leaving a stale btab in
		// place.
		if (ctab == null) {
			regenCtabs();
		}
		return btab;
	}

	/**
	 * Returns the graph invariants.
	 * Not supported in this base class.
	 * @param inv The result array.
	 */
	public int getGrinv(int[] inv) {
		// Subclasses that support invariants override this; getGrinv() returns the grinv field
		// after the call, so an override must store its result there.
		throw new RuntimeException("Graph invariant calculation is not supported for the CGraph base class");
	}

	/**
	 * Returns the graph invariants.
	 */
	protected int[] getGrinv() {
		// Lazily filled through getGrinv(null); cleared by incGrinvCC on every cache reset.
		if (grinv == null) {
			getGrinv(null);
		}

		return grinv;
	}

	/**
	 * Returns the graph invariant change counter.
	 */
	public final long getGrinvCC() {
		return grinvCC;
	}

	protected final void setGrinvCC(long grinvCC) {
		this.grinvCC = grinvCC;
	}

	/**
	 * Clears the invariant cache and increments the change counter.
	 */
	protected final void incGrinvCC() {
		grinv = null;
		grinvCC++;
	}

	/**
	 * Increments the change counter. This will mark
	 * the object to be outdated regarding it's cached values.
	 */
	public final void incGrinvCCOnly() {
		grinvCC++;
	}

	/**
	 * Unlike resetCtab, this clears only the invariant cache and counter up the chain, leaving
	 * ctab, fragIds and sssr in place.
	 */
	protected final void resetGrinvInParents() {
		CGraph ch = this;
		do {
			ch.incGrinvCC();
			ch = ch.getParent();
		} while (ch != null);
	}

	public final int[] findComponentIds() {
		return findComponentIds(null);
	}

	/**
	 * Union-find over node indexes in which the larger root is linked under the smaller, so each
	 * root is the lowest index in its component. With ids, only the listed nodes take part: edges
	 * touching an unlisted node (marked -1) are skipped, and the result gives each listed id its
	 * root. Example: 4 nodes with edges 0-2 and 1-3: edge 1-3 links 3 under 1, edge 0-2 links 2
	 * under 0, and the result is [0,1,0,1].
	 */
	public final int[] findComponentIds(int[] ids) {
		int lanac[] = new int[getNodeCount()];
		if (ids != null) {
			for (int i = 0; i < lanac.length; i++) {
				lanac[i] = -1;
			}

			for (int i = 0; i < ids.length; i++) {
				lanac[ids[i]] = ids[i];
			}
		} else {
			for (int i = 0; i < lanac.length; i++) {
				lanac[i] = i;
			}
		}

		for (int i = getEdgeCount() - 1; i >= 0; i--) {
			CEdge edge = getEdge(i);

			int ind1 = indexOf(edge.getNode1());
			if (lanac[ind1] < 0) {
				continue;
			}

			int ind2 = indexOf(edge.getNode2());
			if (lanac[ind2] < 0) {
				continue;
			}

			while (lanac[ind1] != ind1) {
				ind1 = lanac[ind1];
			}

			while (lanac[ind2] != ind2) {
				ind2 = lanac[ind2];
			}

			if (ind1 > ind2) {
				lanac[ind1] = ind2;
			} else {
				lanac[ind2] = ind1;
			}
		}

		if (ids != null) {
			int ret[] = new int[ids.length];
			for (int i = 0; i < ids.length; i++) {
				int a = ids[i];
				while (lanac[a] != a) {
					a = lanac[a];
				}
				ret[i] = a;
			}
			return ret;
		}

		// Flattens every chain so each entry holds its root directly.
		for (int i = 0; i < lanac.length; i++) {
			int a = i;
			while (lanac[a] != a) {
				a = lanac[a];
			}
			lanac[i] = a;
		}
		return lanac;
	}

	/**
	 * Computed together with fragIds by computeFragIds and cached until resetCtab.
	 */
	public final int getFragCount() {
		if (fragIds == null) {
			computeFragIds();
		}

		return nFrags;
	}

	public final int[] getFragIds() {
		if (fragIds == null) {
			computeFragIds();
		}

		return fragIds;
	}

	/**
	 * Builds one graph per fragment via graphClass's no-argument constructor and returns null if
	 * that fails. makeItSimilar runs before each new graph gets nodes. Each edge is added once,
	 * from its lower-indexed end. Adding hands node ownership to the fragment graph, so
	 * removeMismatchedNodes afterwards drops from this graph every node whose former parent
	 * reports isRealNodeParent.
	 */
	public CGraph[] findFrags(Class graphClass) {
		// Tables are read into locals before any change, because the fragment adds and later
		// removals reset or shift this graph's own tables and indexes.
		int ctab[][] = getCtab();
		int btab[][] = getBtab();
		int fids[] = getFragIds();

		CGraph[] fragIds = new CGraph[nFrags];
		CGraph[] parents = getNodeParents();

		/* collect nodes */
		for (int i = 0; i < fids.length; i++) {
			int id = fids[i];
			CGraph g = fragIds[id];

			if (g == null) {
				try {
					g = (CGraph) graphClass.newInstance();
					fragIds[id] = g;
				} catch (Exception ex) {
					return null;
				}
				makeItSimilar(g);
			}

			g.add(getNode(i));

			int agg[] = ctab[i];
			for (int k = 0; k < agg.length; k++) {
				int atmh = agg[k];
				if (atmh > i && fids[atmh] == id) {
					g.add(getEdge(btab[i][atmh]));
				}
			}
		}
		removeMismatchedNodes(parents);
		return fragIds;
	}

	/**
	 * fragIdx is a node index: this extracts the fragment containing that node.
	 */
	public final void findFrag(int fragIdx, CGraph newFrag) {
		findFragById(getFragIds()[fragIdx], newFrag);
	}

	/**
	 * Adds the fragment's nodes and edges to newFrag, skipping ones it already contains, then
	 * removes moved nodes from this graph as findFrags does.
	 */
	public final void findFragById(int id, CGraph newFrag) {
		int ctab[][] = getCtab();
		int btab[][] = getBtab();
		int fids[] = getFragIds();

		CGraph[] parents = getNodeParents();

		/* collect nodes */
		for (int i = 0; i < fids.length; i++) {
			if (fids[i] != id) {
				continue;
			}

			CNode n = getNode(i);
			if (!newFrag.contains(n)) {
				newFrag.add(n);
			}

			int agg[] = ctab[i];
			for (int k = 0; k < agg.length; k++) {
				int atmh = agg[k];
				if (atmh > i && fids[atmh] == id) {
					CEdge e = getEdge(btab[i][atmh]);
					if (!newFrag.contains(e)) {
						newFrag.add(e);
					}
				}
			}
		}
		removeMismatchedNodes(parents);
	}

	/**
	 * Snapshot of each node's owner before extraction, compared afterwards by
	 * removeMismatchedNodes.
	 */
	private CGraph[] getNodeParents() {
		CGraph[] parents = new CGraph[getNodeCount()];
		for (int i = 0; i < parents.length; i++) {
			parents[i] = getNode(i).getParent();
		}
		return parents;
	}

	/**
	 * Walks from the end so removals do not shift unvisited indexes. RMCLEANUP_NONE keeps the
	 * nodes' edge lists for their new owner.
	 */
	private void removeMismatchedNodes(CGraph[] parents) {
		for (int i = parents.length - 1; i >= 0; i--) {
			CNode n = getNode(i);
			CGraph p = parents[i];
			if (n.getParent() != p && p != null && p.isRealNodeParent()) {
				removeNode(n, RMCLEANUP_NONE);
			}
		}
	}

	/**
	 * Returns the shared root graph, the same object for every graph under one root.
	 */
	public final Object getLock() {
		return superGraph;
	}

	public final CGraph getParent() {
		return parentGraph;
	}

	public final CGraph getForefather() {
		return superGraph;
	}

	/**
	 * Trims both arrays to their counts and packs each node; later adds grow them again by
	 * doubling. Caches stay valid because content is unchanged.
	 */
	public void pack() {
		int nc = nodeCount;
		CNode toNodes[] = new CNode[nc];
		System.arraycopy(nodes, 0, toNodes, 0, nc);
		nodes = toNodes;
		for (int m = 0; m < nc; m++) {
			nodes[m].pack();
		}
		nc = edgeCount;
		CEdge toBonds[] = new CEdge[nc];
		System.arraycopy(edges, 0, toBonds, 0, nc);
		edges = toBonds;
	}

	public CGraph newInstance() {
		return new CGraph();
	}

	/**
	 * Hook called by findFrags on each new fragment graph before nodes are added; empty here.
	 */
	protected void makeItSimilar(CGraph g2) {
	}

	/**
	 * Walks this graph and every ancestor, since a parent's tables also depend on this graph's
	 * contents. incGrinvCC also nulls grinv; btab is left and guarded by ctab being null.
	 */
	protected void resetCtab() {
		CGraph cc = this;
		do {
			cc.ctab = null;
			cc.fragIds = null;
			cc.sssr = null;
			cc.incGrinvCC();
			cc = cc.parentGraph;
		} while (cc != null);
	}

	/**
	 * Identity search, unlike findEdge, which compares with equals.
	 */
	protected final int findNode(CNode n) {
		for (int i = 0; i < nodeCount; i++) {
			if (nodes[i] == n) {
				return i;
			}
		}
		return -1;
	}

	protected final int findEdge(CEdge b) {
		for (int i = 0; i < edgeCount; i++) {
			if (edges[i].equals(b)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Regenerates the connection and bond matrices
	 * according to the graph (stored in the nodes).
	 */
	protected void regenCtabs() {
		int nc = nodeCount;
		ctab = new int[nc][];
		btab = new int[nc][];
		int ctabcnt[] = new int[nc];
		/* default -1*/
		for (int i = 0; i < nc; i++) {
			btab[i] = new int[nc];
			btab[0][i] = -1;
		}
		/* n^2 copy */
		for (int i = 1; i < nc; i++) {
			System.arraycopy(btab[0], 0, btab[i], 0, nc);
		}
		for (int i = 0; i < nc; i++) {
			CNode node = nodes[i];
			int para = node.getEdgeCount();
			int yy = 0;
			for (int j = 0; j < para; j++) {
				CEdge edge = node.getEdge(j);
				CNode node2 = edge.getOtherNode(node);
				int i2 = node2.getParent() == this ? node2.state : findNode(node2);
				// Neighbours outside this graph, and edges this graph does not hold, are left out
				// of both tables.
				if (i2 >= 0) { /* the other node may be outside this graph */
					int b = btab[i2][i];
					if (b < 0) {
						b = edge.getParent() == this ? edge.getIndex() : findEdge(edge);
					}
					if (b >= 0) {
						ctabcnt[yy++] = i2;
						btab[i][i2] = b;
					}
				}
			}
			ctab[i] = new int[yy];
			System.arraycopy(ctabcnt, 0, ctab[i], 0, yy);
		}
	}

	/**
	 * Labels components by depth-first search from each unlabelled node in index order. Example: 4
	 * nodes with edges 0-2 and 1-3 give fragIds [0,1,0,1] and nFrags 2.
	 */
	private final void computeFragIds() {
		int ctab[][] = getCtab();
		fragIds = new int[ctab.length];

		for (int i = 0; i < fragIds.length; i++) {
			fragIds[i] = -1;
		}

		nFrags = 0;
		for (int i = 0; i < ctab.length; i++) {
			if (fragIds[i] < 0) {
				fragIds[i] = nFrags++;
				assignFragIds(i, fragIds, ctab);
			}
		}
	}

	private final void assignFragIds(int i, int[] ids, int[][] ctab) {
		int c[] = ctab[i];
		for (int k = c.length - 1; k >= 0; k--) {
			int nb = c[k];
			if (ids[nb] < 0) {
				ids[nb] = ids[i];
				assignFragIds(nb, ids, ctab);
			}
		}
	}

	/**
	 * Overwrites parent and state even if the node was owned by another graph.
	 */
	protected void addNode0(CNode node) {
		int index = addNodeWithoutChangingIt(node);
		node.parent = this;
		node.state = index;
	}

	/**
	 * Appends without touching the node's parent or state; when full, capacity becomes
	 * 2*(count+1), for example 32 to 66.
	 */
	protected final int addNodeWithoutChangingIt(CNode node) {
		int index = nodeCount;
		if (nodeCount >= nodes.length) {
			CNode[] nodes2 = new CNode[2 * (nodeCount + 1)];
			System.arraycopy(nodes, 0, nodes2, 0, nodeCount);
			nodes = nodes2;
		}
		nodes[index] = node;
		nodeCount++;
		return index;
	}

	/**
	 * Does not change nodeCount, so i is expected to lie within the current count.
	 */
	protected void setNode0(int i, CNode newNode) {
		nodes[i] = newNode;
		newNode.parent = this;
		newNode.state = i;
	}

	protected void addEdge0(CEdge edge) {
		int index = addEdgeWithoutChangingIt(edge);
		edge.setParent(this);
		edge.setIndex(index);
	}

	protected final int addEdgeWithoutChangingIt(CEdge edge) {
		int index = edgeCount;
		if (edgeCount >= edges.length) {
			CEdge[] edges2 = new CEdge[2 * (edgeCount + 1)];
			System.arraycopy(edges, 0, edges2, 0, edgeCount);
			edges = edges2;
		}
		edges[index] = edge;
		edgeCount++;
		return index;
	}

	/**
	 * Pushes a snapshot with the change counter in slot 0 and ctab, btab, sssr, fragIds and grinv
	 * in slots 1 to 5. Slots 6 onward are left null for the caller; because the same array is on
	 * the stack, values written there after the call are saved too.
	 */
	protected Object[] saveCache(int extraSize) {

		Object[] os = new Object[6 + extraSize];
		os[0] = new Long(getGrinvCC());

		os[1] = ctab;
		os[2] = btab;

		os[3] = sssr;
		os[4] = fragIds;
		os[5] = grinv;
		if (cacheMemory == null) {
			cacheMemory = new Vector();
		}
		cacheMemory.addElement(os);
		return os;
	}

	/**
	 * Pops the latest snapshot either way. The cached arrays are restored only if the counter
	 * still matches, and the snapshot is returned so the caller can read its extra slots. Example:
	 * saved at counter 7, one add makes it 8, and the result is null.
	 */
	protected Object[] restoreCache(int extraSize) {
		if (cacheMemory == null) {
			return null;
		}

		int c = cacheMemory.size();
		if (c == 0) {
			return null;
		}

		Object[] os = (Object[]) cacheMemory.elementAt(c - 1);
		cacheMemory.setSize(c - 1);

		if (((Long) os[0]).longValue() == getGrinvCC()) {
			ctab = (int[][]) os[1];
			btab = (int[][]) os[2];
			sssr = (int[][]) os[3];
			fragIds = (int[]) os[4];
			grinv = (int[]) os[5];
		} else {
			return null;
		}

		return os;
	}

	/*
	 * Writing and reading of the graph structure.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeByte(0); // format version
		out.writeInt(nodeCount);
		for (int i = 0; i < nodeCount; i++) {
			out.writeObject(nodes[i]);
		}
		out.writeInt(edgeCount);
		for (int i = 0; i < edgeCount; i++) {
			out.writeObject(edges[i]);
		}
		out.writeObject(parentGraph);
		out.writeObject(superGraph);
		out.writeInt(grinvOptions);
	}

	/**
	 * Rejects versions above 0. Arrays are sized exactly to the counts read, and the transient
	 * caches keep their default null or zero values.
	 */
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		byte version = in.readByte();
		if (version > 0){
			throw new IOException("Cannot deserialize graph with future version (" + version + ")");
		}
		nodeCount = in.readInt();
		nodes = new CNode[nodeCount];
		for (int i = 0; i < nodeCount; i++) {
			nodes[i] = (CNode) in.readObject();
		}
		edgeCount = in.readInt();
		edges = new CEdge[edgeCount];
		for (int i = 0; i < edgeCount; i++) {
			edges[i] = (CEdge) in.readObject();
		}
		parentGraph = (CGraph) in.readObject();
		superGraph = (CGraph) in.readObject();
		grinvOptions = in.readInt();
	}

	/**
	 * Both CACHE_REMOVE_ALL and any value with CACHE_REMOVE_CACHEMEMORY set discard the saved
	 * snapshot stack; other caches are untouched.
	 */
	public void clearCachedInfo(int stat) {
		if (stat == CACHE_REMOVE_ALL) {
			cacheMemory = null;
		} else if ((stat & CACHE_REMOVE_CACHEMEMORY) != 0) {
			cacheMemory = null;
		}
	}
}
