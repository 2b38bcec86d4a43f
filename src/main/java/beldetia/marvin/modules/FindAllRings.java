/*
 * Finds the rings of a molecule graph by removing atoms one at a time and joining the bond paths
 * that pass through each removed atom. Each bond starts as a path of weight one, filed under its
 * two end atoms. startRingSearch picks the remaining atom with the fewest paths and joins every
 * two paths through it that share no interior atom. Each joined path runs between the two other
 * ends, and a path whose ends meet is a ring. Path bitsets sit in pooled slots that are reused
 * through a free stack. At the end, collectRings turns each ring's bond bitset into an atom
 * sequence, which getRings returns.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CEdge;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.Vector;

class FindAllRings implements CallbackIface {
    static int WORD_BITS = 32;
    int maxWeight = 18;

    protected MoleculeGraph graph;
    /**
     * Bond index between two atom indices; setBit ignores negative values.
     */
    int[][] btab;
    /**
     * Upper-triangular table: ringSets[a][b-a] lists path ids between atoms a <= b, and the
     * diagonal b == a holds rings closed at a. A row is null for an excluded or removed atom.
     */
    int[][][] ringSets;
    /**
     * Bond bitset per path id. A single-bond path keeps an empty set, and its bond is added only
     * when the path is joined.
     */
    int[][] edgeSets;
    /**
     * Bitset per path id of the removed atoms lying inside that path.
     */
    int[][] nodeSets;
    /**
     * Number of valid entries in the matching ringSets list, which may have spare capacity.
     */
    int[][] pairCounts;
    int[] weights;
    /**
     * Number of paths ending at each atom, used to pick the next atom; -1 marks an excluded or
     * removed atom.
     */
    int[] degrees;
    int[] freeStack;
    //number of elements in freeStack
    int freeCount = 0;
    /**
     * Atoms not yet removed; the search loop runs until this reaches zero.
     */
    int activeNodes;

    protected Vector ringList = new Vector();

    /**
     * For each ring, its atom indices in walk order; null until a search has run.
     */
    int[][] ringEdges;

    public FindAllRings(){
    }

    public FindAllRings(MoleculeGraph g){
	this();

	graph = g;
	activeNodes = 0;

	btab = graph.getBtab();
    }

    /**
     * For RgMolecule input, the graph union is used before the bond table is read.
     */
    public void setGraph(MoleculeGraph g) {
	if (g instanceof RgMolecule) {
	    graph = g.getGraphUnion();
	} else {
	    graph = g;
	}
	ringList.removeAllElements();
	btab = graph.getBtab();
	activeNodes = 0;
    }

    public int[][] getRings(){
	return ringEdges;
    }

    public int getRingsize(){
	return ringList.size();
    }

    public void startRingSearch(int maxw){
	startRingSearch(maxw, true);
    }

    public void startRingSearch(int maxw, boolean arrom){
	maxWeight = maxw;
	initSearch(arrom);
	while(activeNodes > 0){
	    int act = selectNode();
	    processNode(act);
	}
	collectRings();
    }

    void initSearch(boolean arrom){
	ringList.removeAllElements();
	freeCount = 0;
	int natoms = graph.getNodeCount();
	int nbonds = graph.getEdgeCount();


	ringSets = new int[natoms][][];
	pairCounts = new int[natoms][];
	degrees = new int[natoms];

	for(int i = 0; i<natoms; i++){
	    // aromAtom returns true for every atom, so this filter excludes nothing.
	    if (arrom && !aromAtom(graph.getAtom(i))){
		degrees[i] = -1;
	    } else {
		// Row i only covers partners j >= i, hence natoms-i entries.
		pairCounts[i] = new int[natoms-i];
		ringSets[i] = new int[natoms-i][];
		activeNodes++;
	    }
	}

	// Ids below nbonds are the bond paths. The other 3*nbonds ids are empty slots pushed on the
	// free stack, which fits them exactly.
	edgeSets = new int[nbonds*4][];
	nodeSets = new int[nbonds*4][];
	weights = new int[edgeSets.length];
	freeStack = new int[nbonds*3];

	for(int i = 0; i<nbonds; i++){
	    CEdge e = graph.getEdge(i);
	    int x = graph.indexOf(e.getNode1());
	    int y = graph.indexOf(e.getNode2());
	    // Self-bonds and bonds touching an excluded atom get no path.
	    if (x==y || ringSets[x] == null || ringSets[y] == null) continue;
	    createPair(ringSets, pairCounts, edgeSets,
			nodeSets, degrees,
			x, y, i, nbonds, natoms, weights);
	}

	for(int i = nbonds; i < edgeSets.length; i++){
	    // 32 bits per word plus one spare word; 40 bonds need 2 words.
	    int[] bs = new int[nbonds/WORD_BITS+1];
	    int[] ns = new int[natoms/WORD_BITS+1];
	    edgeSets[i] = bs;
	    nodeSets[i] = ns;
	    releaseSet(i);
	}
    }

    /**
     * The lowest degree wins, and ties go to the lowest index.
     */
    int selectNode(){
	int i;
	int node = -1, min = Integer.MAX_VALUE;
	for(i=0; i<ringSets.length; i++){
	    if (degrees[i] < 0) continue;
	    if (degrees[i] < min){
		min = degrees[i];
		node = i;
	    }
	}
	return node;
    }

    void processNode(int active){
	int i, j, k, ui, start, ucount, wcount, u;
	int[] us, ws;
	//merge every two sets of the pairs containing the active node
	for(j=0; j<ringSets.length; j++){
	    us = getPairSet(ringSets, active, j);
	    if (us == null || j == active) continue; //at end or at diagonal
	    if (j>active) ucount = pairCounts[active][j-active];
	    else{
		//deal with symmetric pairs
		ucount = pairCounts[j][active-j];
	    }

	    for(ui=0; ui<ucount; ui++){
		// When k == j, pairing starts past ui, so each unordered pair from one list is joined
		// once; for later k, every entry is paired.
		start = ui+1;
		u = us[ui];
		for(k=j; k<ringSets.length; k++){
		    ws = getPairSet(ringSets, active, k);
		    if (ws == null || k == active) continue; //at end or at diagonal

		    if (k>active) wcount = pairCounts[active][k-active];
		    else{
			//deal with symmetric pairs
			wcount = pairCounts[k][active-k];
		    }

		    for(i=start; i<wcount; i++){
			// The result goes to pair (j,k), which never includes the active atom, so the lists
			// being scanned stay unchanged. When j == k, it lands on the diagonal as a ring at j.
			if (canMerge(u, ws[i])){
			    addToPair(j, k,
					mergeSets(u, ws[i], active, j, k));
			}
		    }
		    //only the first row skips the already combined sets
		    start = 0;
		}
	    }
	}

	//collect the loops
	if ((us = getPairSet(ringSets, active, active)) != null){
	    // Rings closed at this atom are kept, not released, because ringList holds their bitsets.
	    ucount = pairCounts[active][0];
	    for(i=0; i<ucount; i++)
		ringList.addElement(edgeSets[us[i]]);
	}

	//delete pairs which packed with active
	removeNode(active);
    }

    void removeNode(int active){
	int i, j, ucount;
	int[] us;

	for(i = 0; i<ringSets.length; i++){
	    us = getPairSet(ringSets, active, i);
	    if (us == null) continue;
	    if (i!=active){
		if (i>active) ucount = pairCounts[active][i-active];
		else{
		    //deal with symmetric pairs
		    ucount = pairCounts[i][active-i];
		}
		for(j=0; j<ucount; j++){
		    releaseSet(us[j]);
		}
	    }
	    // Also lowers the partner atom's degree by the number of paths dropped.
	    removePair(active, i);
	}
	pairCounts[active] = null;
	ringSets[active] = null;
	degrees[active] = -1;

	activeNodes--;
    }

    /**
     * Joins path u (x to w) and path v (y to w) into a path from x to y with w inside it, and
     * returns the new slot id.
     */
    int mergeSets(int u, int v, int w, int x, int y){
	int[] ue = edgeSets[u];
	int[] ve = edgeSets[v];
	int[] un = nodeSets[u];
	int[] vn = nodeSets[v];

	// When no slot is free, the pool doubles, and the new slots go on the free stack through
	// releaseSet.
	if (freeCount == 0){
	    //reallocate
	    int size = edgeSets.length;
	    int[][] newEdges = new int[size*2][];
	    int[][] newNodes = new int[size*2][];
	    int[] newWeigths = new int[newEdges.length];
	    System.arraycopy(edgeSets, 0, newEdges, 0, size);
	    System.arraycopy(nodeSets, 0, newNodes, 0, size);
	    System.arraycopy(weights, 0, newWeigths, 0, size);
	    weights = newWeigths;
	    for(int i = size; i< newEdges.length; i++){
		newEdges[i] = new int[ue.length];
		newNodes[i] = new int[un.length];
		releaseSet(i);
	    }
	    edgeSets = newEdges;
	    nodeSets = newNodes;
	}

	int index = freeStack[--freeCount];
	int[] nedges = edgeSets[index];
	int[] nnodes = nodeSets[index];

	for(int q = 0; q < ue.length; q++){
	    nedges[q] = ue[q] | ve[q];
	}
	for(int q = 0; q< un.length; q++){
	    nnodes[q] = un[q] | vn[q];
	}

	//an empty edge set stands for the single bond of its pair
	if (isEmpty(ue)){
	    // A single-bond path stores no bits, so its bond is added here. Joining bonds 3-5 and 5-7
	    // at atom 5 sets both bond bits and gives weight 2.
	    setBit(btab[x][w], nedges);
	}

	if (isEmpty(ve)){
	    setBit(btab[y][w], nedges);
	}

	weights[index] = weights[u]+weights[v];
	setBit(w, nnodes);

	return index;
    }

    /**
     * Both interior-atom sets must be disjoint and the summed bond count must not exceed
     * maxWeight; with maxWeight 18, weights 10 and 9 are refused.
     */
    boolean canMerge(int u, int v){
	int i;
	int[] a = nodeSets[u];
	int[] b = nodeSets[v];

	for(i=0; i<a.length; i++){
	    if ((a[i] & b[i]) != 0) return false;
	}

	if (weights[u]+weights[v] > maxWeight)
	    return false;

	return true;
    }

    /**
     * Orders the pair so the smaller index picks the row; returns null once that row is gone.
     */
    static int[] getPairSet(int[][][] m, int x, int y){
	if (x>y){
	    int tmp = y;
	    y = x;
	    x = tmp;
	}
	return (m[x]==null)?null:m[x][y-x];
    }

    void removePair(int x, int y){
	if (x>y){
	    int tmp = y;
	    y = x;
	    x = tmp;
	}
	degrees[x] -= pairCounts[x][y-x];
	degrees[y] -= pairCounts[x][y-x];

	ringSets[x][y-x] = null;
    }

    /**
     * A new list starts with 5 entries and doubles when full. A ring (x == y) raises its atom's
     * degree only once.
     */
    void addToPair(int x, int y, int set){
	if (x>y){
	    int tmp = y;
	    y = x;
	    x = tmp;
	}
	int[] prevset = ringSets[x][y-x];
	int sz = pairCounts[x][y-x];
	if (prevset == null)
	    prevset = new int[5];
	else {
	    if (prevset.length<=sz){
		int[] arr = new int[prevset.length*2];
		System.arraycopy(prevset, 0, arr, 0, prevset.length);
		prevset = arr;
	    }
	}
	prevset[sz] = set;

	ringSets[x][y-x] = prevset;
	pairCounts[x][y-x] ++;
	degrees[x] ++;
	if (x!=y) degrees[y] ++;
    }

    //creates the set q of the bond between a and b
    //a != b
    static void createPair(int[][][] ringSets, int[][] pairCounts,
			int[][] edgeSets, int[][] nodeSets,
			int[] degrees, int a, int b, int q, int nbonds, int nnodes,
			int[] weights){
	if (a>b){
	    int tmp = b;
	    b = a;
	    a = tmp;
	}
	int[] p = ringSets[a][b-a];
	if (p == null)
	    p = new int[1];
	else {
	    int[] arr = new int[p.length+1];
	    System.arraycopy(p, 0, arr, 0, p.length);
	    p = arr;
	}
	// Parallel bonds between the same atoms each add their own id to the pair's list.
	edgeSets[q] = new int[nbonds/WORD_BITS+1];
	nodeSets[q] = new int[nnodes/WORD_BITS+1];
	p[p.length-1] = q;
	ringSets[a][b-a] = p;
	pairCounts[a][b-a] ++;
	degrees[a] ++;
	degrees[b] ++;

	weights[q] = 1;
    }

    /**
     * A freed slot's bitsets are not cleared, because mergeSets overwrites every word when it
     * reuses the slot.
     */
    void releaseSet(int id){
	if (freeStack.length == freeCount){
	    int[] tmp = new int[freeStack.length*2];
	    System.arraycopy(freeStack, 0, tmp, 0, freeStack.length);
	    freeStack = tmp;
	}

	weights[id] = 0;
	freeStack[freeCount++] = id;
    }

    boolean aromAtom(MolAtom a){
	return true;
    }

    /**
     * Bits are stored high bit first, so position 33 falls in word 1 under mask 1<<30.
     */
    static void setBit(int pos, int[] q){
	if (pos >= 0)
	    q[pos / 32] |= 1 << (31 - pos % 32);
    }

    static boolean testBit(int pos, int[] q){
	return ((q[pos / 32] & (1 << (31 - pos % 32))) != 0);
    }

    static void toggleBit(int pos, int[] q){
	q[pos / 32] ^= 1 << (31 - pos % 32);
    }

    static boolean isEmpty(int[] q){
	for(int i = 0; i<q.length; i++){
	    if (q[i] != 0) return false;
	}
	return true;
    }

    /**
     * Walks each ring starting at the first atom of its lowest bond, each time taking the first
     * neighbour whose bond is still in the set.
     */
    void collectRings(){
	ringEdges = new int[ringList.size()][];
	int nb = graph.getEdgeCount();
	int[][] ctab = graph.getCtab();
	int[] tmp = new int[nb];
	int[] er;
	int pos, act, index, j, next;
	boolean walked, deadEnd;

	for(int i = 0; i<ringEdges.length; i++){
	    er = (int[])ringList.elementAt(i);

	    pos = 0;
	    index = firstSetBit(er);
	    if (index > nb){
		System.err.println("ERROR first set bit "+index);
	    }
	    act = graph.indexOf(graph.getEdge(index).getNode1());

	    //walk along the ring bonds until all of them are used or no bond continues
	    do{
		j = 0;
		walked = false;
		do{
		    next = ctab[act][j++];
		    index = btab[act][next];
		    //check ring membership
		    if (testBit(index, er)){
			//add to tmp
			tmp[pos++] = next;
			// Clearing the bond stops the walk from going back over it; this changes the bitsets
			// held in ringList.
			toggleBit(index, er);
			walked = true;
		    }
		    // Set when no neighbour of act has a remaining ring bond, which ends the walk with
		    // what has been collected.
		    deadEnd = !walked && j == ctab[act].length;
		} while(j < ctab[act].length && !walked);
		act = next;
	    } while(!isEmpty(er) && !deadEnd);

	    // The start atom is recorded last, so a ring of n bonds yields n atoms.
	    int[] arr = new int[pos];
	    System.arraycopy(tmp, 0, arr, 0, arr.length);
	    ringEdges[i] = arr;
	}
    }

    /**
     * Reverses setBit's layout: bit r of word i is position (31-r)+i*32. An all-zero set gives
     * q.length*32.
     */
    static int firstSetBit(int[] q){
	for(int i = 0; i<q.length; i++){
	    int k = q[i];
	    for(int r = 31; r>= 0; r--){
		if ((k&(1<<r))!=0)
		    return (31-r)+i*32;
	    }
	}
	return q.length*32;
    }

    /**
     * Only "setGraph" changes state, and every command returns null.
     */
    public Object callback(String command, Object par){
	if (command.equals("setGraph")){
	    setGraph((MoleculeGraph)par);
	} else if (command.equals("findAllrings")){
	    return null;
	}
	return null;
    }

}
