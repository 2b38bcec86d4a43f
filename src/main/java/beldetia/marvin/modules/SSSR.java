/*
 * Finds the rings of a CGraph as bond bit vectors by passing path messages between nodes and
 * keeping only cycles that are independent under XOR. startRingSearch computes the cyclomatic
 * number and prunes chains of degree-one nodes. It then repeats rounds of sendMessages,
 * detectRingAt and reduceNode over every node until that many independent cycles sit in cycleSets.
 * With the smallest flag, extractRings also appends cycles built from bonds that lie in only one
 * ring. extractCycles, computeBondSet and computeBondIndexes turn cycleSets into node sequences, a
 * bond union or per-ring bond lists, and callback dispatches these by a mode string. Messages are
 * pooled through createMessage and recycleMessage, and every bit vector stores index 0 in the most
 * significant bit of word 0.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CGraph;

/**
 * All search state lives in fields, so an instance runs one search at a time and each new search
 * overwrites the previous results.
 */
public class SSSR implements CallbackIface {
    protected CGraph graph;
    /**
     * Only read and written through the getGrinvCC and setGrinvCC callback modes; the search
     * itself never touches it.
     */
    private long grinvCC = 0;
    /**
     * Indexed by node number; every message-passing step skips a null entry.
     */
    INode[] nodes;
    /**
     * Adjacency lists from the graph's connection table; neighbours.length also serves as the node
     * count when node bit vectors are sized.
     */
    int[][] neighbours;
    /**
     * bondIndexTable[i][j] is read as the index of the bond joining nodes i and j, which is the
     * bit position used in every bond vector.
     */
    int[][] bondIndexTable;
    int edgeCount;
    IMessage[] messagePool;
    int poolSize = 0;
    /**
     * Bond bit vectors of accepted rings in the order found; only the first ringCount entries are
     * valid, and extractRings may grow the array past the cyclomatic number.
     */
    int[][] cycleSets;
    int[] bondSet;
    int[][] bondIndexes;
    int ringCount = 0;
    int cyclomaticNumber = 0;
    /**
     * Reduced copies of the accepted cycles, kept sorted by their lowest set bond so that
     * addToBasis can eliminate a new cycle in one pass.
     */
    int[][] basis;
    int basisCount = 0;
    int[][] rings;
    /**
     * Indexed by start bond and by the side of that bond the message left from (0 when it started
     * at the bond's node1), so detectRingAt can pair messages that began at opposite ends of one
     * bond.
     */
    IMessage[][] pendingMessages;
    int[][] pendingIndex;

    /**
     * A vector for n items uses n / 32 + 1 words, so 32 edges already take two words.
     */
    static int bitsPerWord = 4 * 8;  // 4 = # of bytes in int data type

    public SSSR() {
    }

    public SSSR(CGraph graph) {
	this();
	this.graph = graph;
    }

    public void setGraph(CGraph g) {
	graph = g;
    }

    public int[][] getRings() {
	return rings;
    }

    public int getRingsize() {
	// rings stays null until a search allocates it, so this needs a prior search on a cyclic
	// graph.
	return rings.length;
    }

    public int[][] getBondIndexes() {	
	return bondIndexes;
    }

    public int[] getBondSet() {	
	return bondSet;
    }

    /**
     * separate memory allocation of membber variables
     * to call it this method, graph and cyclomatic number must be set
     */
    public void networkInit () {
	int na = graph.getNodeCount();
	
	// The basis count restarts here rather than in resetNodes, so each search begins with an empty
	// basis.
	basisCount = 0;
 
 	// Arrays are reused across searches and reallocated only when too small; cycleSets shares the
 	// size check with basis, so both hold at least cyclomaticNumber entries after a reallocation.
 	if ((basis == null) || (cyclomaticNumber > basis.length)) {	
 	    cycleSets = new int[cyclomaticNumber][];
 	    basis = new int[cyclomaticNumber][];		
 	}
	// Both tables need one row per bond because detectRingAt indexes them by start bond; edgeCount
	// must already be set, as startRingSearch does.
	if ((pendingIndex == null) || (edgeCount > pendingIndex.length)) {
	    pendingIndex = new int[edgeCount][2];
	    pendingMessages = new IMessage[edgeCount][2];
	}
	
	/* neighbour matrix of nodes, */ 
	neighbours = graph.getCtab();

	/* bond indexes */
	bondIndexTable = graph.getBtab();

	/* create nodes */
	{
	    if ((nodes == null) || (na > nodes.length))
		nodes = new INode[na];
	}		

	/* prune all dangling ends */
	int degrees[] = pruneDegrees();

	/* create graph structure (outbox of nodes) */
	for (int i = 0; i < na; i++) {
	    if (degrees[i] > 0) { // not pruned
		int[] actualNodes = neighbours[i];

		if (nodes[i] == null)
		    nodes[i] = new INode(actualNodes.length);
		
		for (int j = 0; j < actualNodes.length; j++) {
		    int neighbour = actualNodes[j];
		    if (degrees[neighbour] > 0) { // not pruned
			// Seeds one message per surviving neighbour: it starts at that neighbour (first),
			// records the bond to node i as its start bond (last), and leaves node i in the first
			// round.
			nodes[i].addOutbox(createMessage(null, neighbour, bondIndexTable[i][neighbour]));
		    }
		}
	    }
	}
    }

    public void startRingSearch (boolean smallest) {
	int na = graph.getNodeCount();

	/* compute bond and cyclomatic numbers
	   (number of atoms, number of bonds, number of fragments */
	edgeCount = graph.getEdgeCount();
	// Edges minus nodes plus connected fragments gives the number of independent cycles; two fused
	// rings with 10 nodes, 11 edges and one fragment give 11 - 10 + 1 = 2. The fragment class is
	// loaded by name once and cached.
	cyclomaticNumber = edgeCount - na + graph.findFrags(selectionClass==null?(selectionClass=classForName("beldetia.struc.SelectionMolecule")):selectionClass).length;			
	cyclomaticNumber = cyclomaticNumber > 0 ? cyclomaticNumber : 0;
	boolean fnd = false;
	ringCount = 0;
	
	// ringCount is already 0 here, so computeBondSet and computeBondIndexes report no rings for an
	// acyclic graph.
	if (cyclomaticNumber <= 0) // acyclic structure
	    return;
	
	networkInit();

	// Each round moves every message one bond further; detectRingAt and reduceNode return true
	// only when the last needed independent cycle is added, which ends the search at once.
	while (ringCount < cyclomaticNumber) {
	    for (int i = 0; i < na; i++) {
		// sending messages (outbox moved to the neighbours' inbox)
		sendMessages(i);
	    }
	    
	    for (int i = 0; i < na; i++) {
		// checks for rings linking inbox to inbox
		fnd = detectRingAt(i);
		if (fnd)
		    break;
	    }
	    
	    if (fnd)
		break;
	    
	    for (int i = 0; i < na; i++) {
		// combine lists on node (inbox to outbox)
		fnd = reduceNode(i);
		if (fnd)
		    break;
	    }
	}	
	
	// Recycles every leftover message and clears the pending table, which an early true return
	// from detectRingAt leaves filled.
	resetNodes();

	// extractRings may add cycles beyond the cyclomatic number, so rings is then sized by the
	// final ringCount; both branches only allocate rings, and extractCycles fills it.
	if (smallest == true) { // collect further rings into the cycle sets
	    extractRings();
	    rings = new int[ringCount][];
	} else {
	    rings = new int[cyclomaticNumber][];
	}
    }

    /**
     * send messages through the bonds!
     * from outbox to the neighbours' inbox
     */
    void sendMessages (int i) {
	INode n1 = nodes[i];
	if (n1 == null)
	    return;

	IMessage[] msgs = n1.getOutbox();
	int[] neighbours_i = neighbours[i];
		
	// send all message to each neighbour
	for (int j = 0; j < neighbours_i.length; j++) {
	    int neighbour = neighbours_i[j];				
	    INode n2 = nodes[neighbour];
	    if (n2 == null)
		continue;
	    
	    // A message is never sent back over a bond it already holds, so a path does not reuse a
	    // bond; the copy keeps the original first node and start bond, and its node bits hold only
	    // node i.
	    for (int k = 0; k < n1.getOutboxSize(); k++) {
		IMessage orig = msgs[k];
		if (!orig.hasBond(bondIndexTable[i][neighbour])) {
		    IMessage msg = createMessage(orig, i, bondIndexTable[i][neighbour]);
		    n2.addInbox(msg);
		}
	    }
	}

	// reset index
	for (int j = 0; j < n1.getOutboxSize(); j++)
	    recycleMessage(msgs[j]);
	
	n1.clearOutbox();
    }

    /* check message passing - ring detection */
    boolean detectRingAt(int i) {
	INode n1 = nodes[i];
	if (n1 == null)
	    return false;

	IMessage[] msgs = n1.getInbox();
	int s = n1.getInboxSize();

	for (int j = 0; j < s; j++) {
	    IMessage m1 = msgs[j];
	    // last is the start bond, which stays unchanged as the message travels.
	    int inconnect = m1.getLast();		

	    // select the side of the actual bond the message came from
	    int index = graph.indexOf(graph.getEdge(inconnect).getNode1()) == m1.getFirst() ? 0 : 1;
			
	    // A second message with the same start bond and side is folded into the first: its node
	    // bits are merged in, it is recycled and its slot is nulled.
	    if (pendingMessages[inconnect][index] == null) {
		pendingMessages[inconnect][index] = m1;
		pendingIndex[inconnect][index] = j;
	    } else {
                pendingMessages[inconnect][index].mergeNodes(m1.getNodeBits());
                recycleMessage(m1);
                msgs[j] = null;	
	    }
	}

	// ring detection (look for messages with identical connect bond)
	for (int j = 0; j < s; j++) {
	    IMessage m1 = msgs[j];
	    if (m1 == null)
		continue; // component is already removed
	    int a = m1.getLast();
	    // Messages that left one bond from opposite ends and meet at node i close a ring through
	    // that bond, so only start bonds with both sides filled are tried.
	    if ((pendingMessages[a][0] == null) 
		|| (pendingMessages[a][1] == null))
		continue;
	    
	    // if ring is found go on with ring insertion 
	    if (combineMessages(pendingMessages[a][0], pendingMessages[a][1]))
		return true;

	    // Whether or not the pair gave a new independent cycle, both messages are dropped and
	    // their slots nulled, so reduceNode skips them and they travel no further.
	    recycleMessage(pendingMessages[a][0]);
	    recycleMessage(pendingMessages[a][1]);
	    msgs[pendingIndex[a][0]] = null;
 	    msgs[pendingIndex[a][1]] = null;
	}				

	// Clears the table so the next node starts empty; the early return above skips this and leaves
	// it to resetNodes.
	for (int j = 0; j < edgeCount; j++) {
	    pendingMessages[j][0] = null;
	    pendingMessages[j][1] = null;
	}

	return false;
    }
	
    /* reduction of messages on a single INode (identical connect nodes)*/
    boolean reduceNode(int node1) {
	INode n1 = nodes[node1];
	if (n1 == null)
	    return false;

	IMessage[] msgs = n1.getInbox();
	int s = n1.getInboxSize();		

	boolean[] flagged = new boolean[s];
	
	// compare each message with the later ones
	for (int j = 0; j < s; j++) {
	    IMessage m1 = msgs[j];
	    if (m1 == null)
		continue; // component is already removed
	    
	    int a = m1.getFirst();
	    for (int k = j+1; k < s; k++) {
		IMessage m2 = msgs[k];
		if (m2 == null)
		    continue; // component is already removed

		// Two paths from the same start node meeting here may close a ring through both nodes.
		if (a == m2.getFirst()) { //compare message pairs 
		    // ring insertion
		    if (combineMessages(m1, m2))
			return true;
				
		    // Flagged messages are dropped even when combineMessages rejects the pair.
		    flagged[j] = true;
		    flagged[k] = true;					
		}
	    }
	}

	// component merging (message remaining or deleting)
 	for (int j = 0; j < s; j++) {
	    IMessage m1 = msgs[j];
	    if ((m1 != null) && (flagged[j] == false))
 		n1.addOutbox(m1);
	    else
		recycleMessage(m1);
 	}
	n1.clearInbox();
	return false;
    }

    /* combining two messages (ring detected, insert into cycle sets) */
    boolean combineMessages (IMessage m1, IMessage m2) {	

	/* ring detection */
	int[] so = new int[(edgeCount / bitsPerWord) + 1];
	// so is the union of both paths' bonds; sof = so ^ b1 ^ b2 leaves exactly the bonds both paths
	// contain. Bonds {0,1} and {2,3} give an empty sof, a ring; {0,1} and {1,3} give sof = {1} and
	// are rejected.
	orInto(so, m1.getBondBits());
	orInto(so, m2.getBondBits());

	int[] sof = new int[(edgeCount / bitsPerWord) + 1];
	xorInto(sof, so);
	xorInto(sof, m1.getBondBits());
	xorInto(sof, m2.getBondBits());

	// When both messages share a start bond, that bond is set in both and is removed from the
	// overlap, so only other shared bonds reject the pair.
	if (m1.getLast() == m2.getLast())
	    // one extra bond if the messages meet at the actial node!, 
	    flipBit(m1.getLast(), sof);
	
	if (!isZero(sof))
	    return false;
		
	/* ring detected! - add cycle to the cycle space */
	return addCycle(so);
    }

    /* add cycle to the cycle space */
    boolean addCycle (int[] c) {
	
	// c must not be modified too !!!
	if (isInSpan(c, false)) 
	    return false;		
			
	// c will be modified!
 	int[] basec = new int[c.length];
 	// addToBasis reduces its argument in place, so the copy goes to the basis and c stays intact
 	// as the ring's bond set.
 	System.arraycopy(c, 0, basec, 0, c.length);
		
	if (addToBasis(basec)) { // basec will be modified	
	    cycleSets[ringCount++] = c; // c should remain unmodified
		
	    /* last ring reached! */
	    if (ringCount == cyclomaticNumber)
		return true;
	}			
	return false;
    }

    /* add new cycle to the cycle basis */
    boolean addToBasis (int[] basec) {
	if (basisCount == 0) {
	    basis[basisCount++] = basec;
	    return true;
	}	
	
	// highestBit gives the vector's leading position (lowest set bond plus one); the basis is kept
	// in ascending leading position.
	int highestbit = highestBit(basec);
	int prevHighestbit = -1;
	int curHighestbit;
	
	for (int j = 0; j < basisCount; j++) {
	    
	    int[] b = basis[j];
	    	   
	    curHighestbit = highestBit(b);

	    // add here
	    if ((prevHighestbit < highestbit) && (highestbit < curHighestbit)) {
		System.arraycopy(basis, j, basis, j+1, basisCount - j);
		basis[j] = basec;
		basisCount++;
		return true;
	    } else if (highestbit == curHighestbit) {
		for (int a = 0; a < basec.length; a++)
		    basec[a] = basec[a] ^ b[a]; 
		highestbit = highestBit(basec);
	    }
	}

	// nothing to do just add to the end
	if (!isZero(basec)) {
	    basis[basisCount++] = basec;
	    return true;
	} else
	    return false;
    }

    /** 
     * combination check
     * @param c search item
     * @param skipequal do not report a hit only because all rings are already found
     */
    boolean isInSpan (int[] c, boolean skipequal) {
	if (ringCount == 0)
	    return false;
	
	if ((skipequal == false) && (ringCount == cyclomaticNumber))
	    return true;
		
	// Each stored cycle is compared with c word by word over c.length words; q drops to 0 at any
	// differing word, so only an exact match reports a hit.
	for (int i = ringCount - 1; i >= 0; i--) {
	    int[] d = cycleSets[i];
	    int q = 1;
	    for (int j = 0; j < c.length; j++) {
		if ((c[j] ^ d[j]) != 0)
		    q = 0;
	    }	
	    if (q == 1)
		return true;
	}
	return false;
    }

    void recycleMessage (IMessage m) {
	if (m == null)
	    return;
	
	// The pool starts at four slots and doubles when full.
	if (messagePool == null)
	    messagePool = new IMessage[4];
	else if (poolSize >= messagePool.length) {	   
	    IMessage[] tmpag = new IMessage[messagePool.length * 2];
	    System.arraycopy(messagePool, 0, tmpag, 0, messagePool.length);
	    messagePool = tmpag;
	}
	
	messagePool[poolSize++] = m;
    }

    /* create new message object*/
    IMessage createMessage (IMessage msg, int connect, int index) {
	// getting message from the pool to reduce garbage colletor load
	IMessage m;
	// Pops the most recently recycled message and rebuilds it through reset for a fresh message or
	// copyFrom for a copy, instead of allocating.
	if (poolSize > 0) {
	    m = messagePool[--poolSize];
	    messagePool[poolSize] = null; // to ensure garbage 
	    // colletor will find
	    // where the reachable objects ends
	
	    if (msg == null) 
		m.reset(connect, connect, index, edgeCount, neighbours.length);
	    else
		m.copyFrom(msg, neighbours.length);			
	} else {
	    if (msg == null)
		m = new IMessage(connect, connect, index, edgeCount, neighbours.length);
	    else {	
		// A copy keeps msg's first node, start bond and bond bits, while its node bits start with
		// connect only.
		m = new IMessage(msg.getFirst(), connect, msg.getLast(), edgeCount, neighbours.length);
		m.setBondBits(msg.getBondBits());
	    }
	}
	// For a fresh message these repeat bits that the constructor or reset already set; for a copy
	// they add the current node and the bond just crossed.
	m.addNode(connect);
	m.addBond(index);

	return m;
    }

    void resetNodes () {	
	int na = graph.getNodeCount();

	/* clearing all lists!!! */
	for (int i = 0; i < na; i++) {
	    INode n1 = nodes[i];
	    if (n1 == null)
		continue;
	    
	    {
		IMessage[] msgs = n1.getOutbox();
		for (int j = 0; j < n1.getOutboxSize(); j++)
		    recycleMessage(msgs[j]);
		n1.clearOutbox();			

		msgs = n1.getInbox();
		for (int j = 0; j < n1.getInboxSize(); j++)
		    recycleMessage(msgs[j]);
		n1.clearInbox();
	    }
	}

	for (int i = 0; i < edgeCount; i++) {
	    pendingMessages[i][0] = null;
	    pendingMessages[i][1] = null;
	}
	
	// Drops the basis references; networkInit resets basisCount at the next search.
	for (int i = 0; i < basisCount; i++)
	    basis[i] = null;	
    }

    /**
     * prune all dangling ends and returns a degree table
     * a pruned node has the value 0
     */
    int[] pruneDegrees() {
	int na = graph.getNodeCount();
        int[] atdeg = new int[na];
                    
	for (int i = 0; i < na; i++)
	    atdeg[i] = neighbours[i].length;
                    
            boolean changed = true;
                    
            // Repeats until a pass removes nothing, so chains vanish one end at a time: for a path
            // A-B-C hanging on a ring at C, A goes first and drops B to 1, B goes in the same or a
            // later pass, and C falls from 3 to 2 and stays.
            while (changed) {
		changed = false;
		for (int i = 0; i < na; i++)
		    if (atdeg[i] == 1) {
			// Each removal lowers every neighbour's count, including already removed ones, so
			// values can go below zero; callers treat any value up to zero as pruned.
			for (int j = 0; j < neighbours[i].length; j++) 
			    atdeg[neighbours[i][j]] -= 1;
			atdeg[i] = 0;
			changed = true;
		    }
	    }

	return atdeg;
    }

    void extractRings () {	
	int na = graph.getNodeCount();
	int[] doubleDifferent = new int[(edgeCount / bitsPerWord) + 1];
	int[] conjunct = new int[(edgeCount / bitsPerWord) + 1];
	int[] cyci = new int[(edgeCount / bitsPerWord) + 1];

	for (int i = 0; i < ringCount; i++) {
	    for (int j = i + 1; j < ringCount; j++) {
		System.arraycopy(cycleSets[i], 0, cyci, 0, cyci.length);
		andInto(cyci, cycleSets[j]);
		orInto(conjunct, cyci);
	    }
	    orInto(doubleDifferent, cycleSets[i]);
	}
	
 	// conjunct holds bonds shared by at least two cycles and doubleDifferent all bonds of any
 	// cycle, so the XOR leaves the bonds that lie in exactly one cycle.
 	xorInto(doubleDifferent, conjunct);

	/* start vector search */
	while (!isZero(doubleDifferent)) {	    
	    // The walk starts at node1 of the lowest such bond.
	    int bondIndexInside = highestBit(doubleDifferent) - 1;
	  	    	    
	    int actualNode = graph.indexOf(graph.getEdge(bondIndexInside).getNode1());
	    
	    // Each queue entry is a path: visited-node bits, bond bits and its current node; queueInfo
	    // holds the queue length and the read position.
	    int[][][] queue = new int[na][][];

	    // entry: visited node bitvector, bond bitvector, current node
	    queue[0] = new int[3][];
	    queue[0][0] = new int[na / bitsPerWord + 1];
	    queue[0][1] = new int[edgeCount / bitsPerWord + 1];
	    queue[0][2] = new int[1];
	    queue[0][2][0] = actualNode;

	    // insert start node into the visited node list
	    set(actualNode, queue[0][0]);
	    
	    // queue len and pointer
	    int[] queueInfo = new int[2];
	    queueInfo[0] = 1; queueInfo[1] = 0;

	    // Every bond walked is removed from doubleDifferent, so the outer loop ends once all such
	    // bonds are used.
	    while (queueInfo[1] < queueInfo[0])
		expandMessage(doubleDifferent, queue, queueInfo);
	}
    }
    
    void expandMessage(int[] double_diff, int[][][] queue, int[] queue_info) {
	int pos = queue_info[1];
	int actualNode = queue[pos][2][0];
	boolean expanded = false;		    
	int[] tmpag = queue[pos][0];
	int[] bonds = queue[pos][1];		    
	
	// deletin the queue head
	queue[pos] = null;
	
	for (int i = 0; i < neighbours[actualNode].length; i++) {
	    int newAtom = neighbours[actualNode][i];
	    int newAtomBond = bondIndexTable[actualNode][newAtom];
	    // Only bonds still in double_diff are followed, and each is removed once taken, so no bond
	    // is walked twice.
	    if (testBit(newAtomBond, double_diff)) {
		expanded = true;
		queue[queue_info[0]] = new int[3][]; // size = 3 x n	
		queue[queue_info[0]][0] = new int[tmpag.length]; // length of the node bitvector
		queue[queue_info[0]][1] = new int[bonds.length]; // length of the bond bitvector
		queue[queue_info[0]][2] = new int[1];	
		queue[queue_info[0]][2][0] = newAtom;

		System.arraycopy(tmpag, 0, queue[queue_info[0]][0], 0, tmpag.length);
		System.arraycopy(bonds, 0, queue[queue_info[0]][1], 0, bonds.length);
		
		set (newAtomBond, queue[queue_info[0]][1]);
		flipBit(newAtomBond, double_diff);
		
		// spreadRing closes rings with queued paths that already visited newAtom; if none did, the
		// new path marks newAtom visited and stays queued.
		if (!spreadRing(queue, newAtom, queue_info)) // mark the new atom as visited
		    set (newAtom, queue[queue_info[0]][0]);
		
		queue_info[0]++;		
	    } 
	}		
	
	// When children were added, shifting left by one drops a nulled slot at the front; length and
	// pointer both go down by one to stay aligned, and the increment below leaves the pointer in
	// place.
	if (expanded) {
	    queue_info[0]--;
	    // all other subsequences will be moved left
	    System.arraycopy(queue, 1, queue, 0, queue_info[0]);
	    queue_info[1]--;
	}
	
	queue_info[1]++;		    
    }
    
    boolean spreadRing (int[][][] queue, int act_vect, int[] queue_info) {
	int last_pos = queue_info[1];
	int[] new_bond = queue[queue_info[0]][1];
	boolean pruned = true;
	
	for (int k = 0; k < queue_info[0]; k++) {
	    if (queue[k] == null)
		continue;
	    int[] queue_node = queue[k][0];
	    // A queued path that already visited act_vect meets the new path there; XOR of their bond
	    // sets cancels the shared prefix and leaves the ring they close, written into that path's
	    // own bond vector.
	    if ((k != last_pos) && (testBit(act_vect, queue_node))) {
		pruned = false;			    
		    
		xorInto(queue[k][1], new_bond);  	

		// The ring is added unless it equals a stored cycle; skipequal true allows additions past
		// the cyclomatic number, growing cycleSets one slot at a time.
		if (!isInSpan(queue[k][1], true)) {
		    if (ringCount == cycleSets.length) {
			int[][] sets = new int[cycleSets.length + 1][];
			System.arraycopy(cycleSets, 0, sets, 0, cycleSets.length);
			cycleSets = sets;
		    }
		    cycleSets[ringCount++] = queue[k][1];
		}		    
	    }	
	}

	if (!pruned) {
	    // A joining path is discarded: its slot is nulled and the length lowered, which the
	    // caller's increment cancels.
	    queue[queue_info[0]--] = null; 
	    return true;
	} else 
	    return false;
    }    

    void extractCycles (int[][] result, int[][] c) {
	// IntStack replaced by an integer array;

	if (cyclomaticNumber <= 0) {
	    // The empty result goes to the rings field, not to the passed array.
	    rings = new int[0][];
	    return;
	}
	    
	/* max size of the ring is the number of nodes */
	int n = 0;
	// A ring visits each node at most once, so node count plus one bounds the stack.
	int[] stack = new int[neighbours.length + 1];

	for (int i = 0; i < ringCount; i++) {
	    int[] col = c[i];
	    boolean zecs = false;

	    int actual;
	    int lastp = 0;
	    // The walk starts at node1 of the lowest set bond.
	    int tmp = highestBit(col) - 1;
	    if (tmp > edgeCount)
		System.err.println("ERROR first set bit " + tmp);
	    actual = graph.indexOf(graph.getEdge(tmp).getNode1());

	    do { 
		int j = 0;
		boolean hit = false;
		boolean pruned = false;
		int neigh;

		do {
		    neigh = neighbours[actual][j++];
		    int bondIndex = bondIndexTable[actual][neigh];
		    
		    // Takes the first neighbour whose bond is still in col, pushes it and clears that bond
		    // in col itself, so cycleSets entries are emptied as they are walked.
		    if (testBit(bondIndex, col)) {
			stack[n++] = neigh;			
			flipBit(bondIndex, col);
			hit = true;
		    }
		    // pruned is true when no neighbour has a remaining bond, which ends the walk early.
		    pruned = !hit && (j == neighbours[actual].length);
		} while ((j < neighbours[actual].length) && (hit == false));
		actual = neigh;

		// For a triangle 0-1-2 started at node 0, with 1 listed before 2, the stack gets 1, 2, 0,
		// one node per bond, ending where it began.
		zecs = isZero(col) || pruned;
	    } while (!zecs);
	    
	    int[] cyc = new int[n];
	    System.arraycopy(stack, 0, cyc, 0, cyc.length);
	    result[i] = cyc;
	    n = 0;	
	}	
    }
    
    void computeBondSet () {
	bondSet = new int[(graph.getEdgeCount() / bitsPerWord) + 1];
	// The result is the union of all ring bond sets, in the same bit layout.
	for (int i = 0; i < ringCount; i++) {
	    for (int j = 0; j < bondSet.length; j++)
		bondSet[j] = bondSet[j] | cycleSets[i][j];
	}
    }

    void computeBondIndexes () {
	bondIndexes = new int[ringCount][];
	int tmpsz = graph.getEdgeCount();
	int[] tmp = new int[tmpsz];
	for (int i = 0; i < ringCount; i++) {
	    int hit = 0;
	    for (int j = 0; j < tmpsz; j++) {
		// Collects the set bond indexes of each ring in ascending order.
		if (testBit(j, cycleSets[i])) {
		    tmp[hit++] = j;
		}
	    }
	    bondIndexes[i] = new int[hit];
	    System.arraycopy(tmp, 0, bondIndexes[i], 0, hit);
	}
    }

    /**
     * Scans from bit index 0, the top bit of word 0, and returns the lowest set index plus one:
     * only bond 5 set gives j = 26 and 32 - 26 = 6. An all-zero vector returns length * 32.
     */
    static int highestBit(int[] msg) {
	for (int i = 0; i < msg.length; i++) {
	    int field = msg[i];
	    for (int j = bitsPerWord-1; j >= 0; j--) {
		if ((field & (1 << j)) != 0)
		    return bitsPerWord - j + i*bitsPerWord;	
	    }
	}
	return msg.length * bitsPerWord;
    }
    
    static boolean isZero(int[] msg) {
	for (int i = 0; i < msg.length; i++)
	    if (msg[i] != 0)
		return false;
	
	return true;
    }
    
    static boolean testBit(int index, int[] msg) {
	// Index 0 maps to the most significant bit of word 0; index 33 tests 1 << 30 in word 1.
	return (msg[index / bitsPerWord] & 
		(1 << (bitsPerWord - 1 - (index % bitsPerWord)))
		) != 0;
    }

    public static void set(int index, int[] msg) {
	msg[index / bitsPerWord] |= (1 <<  (bitsPerWord - 1 - (index % bitsPerWord)));
    }

    static void flipBit(int index, int[] msg) {
	msg[index / bitsPerWord] = msg[index / bitsPerWord] ^ (1 <<  (bitsPerWord - 1 - (index % bitsPerWord)));
    }

    static void andInto(int[] into, int[] from) {
	for (int i = 0; i < into.length; i++)
	    into[i] = into[i] & from[i];
    }

    static void orInto(int[] into, int[] from) {
	for (int i = 0; i < into.length; i++)
	    into[i] = into[i] | from[i];
    }

    static void xorInto(int[] into, int[] from) {
	for (int i = 0; i < into.length; i++)
	    into[i] = into[i] ^ from[i];
    }

    private static void clearArray(int[] in) {
	for (int i = 0; i < in.length; i++)
	    in[i] = 0;
    }
    
    public Object callback(String mode, Object par) {
	// The default mode sets the graph and searches but returns null; results must be fetched
	// through the getters.
	if (mode == null) { // default call back mode
	    setGraph((CGraph)par);
	    startRingSearch(false);
	} else {
	    if (mode.equals("setGraph"))
		setGraph((CGraph)par);
	    else if (mode.equals("getGrinvCC"))
		return new Long(grinvCC);
	    else if (mode.equals("setGrinvCC"))
		grinvCC = ((Long)(par)).longValue();
	    else if (mode.equals("findSSSR")) {
		// Each find mode searches the graph set earlier and then walks cycleSets into node lists,
		// which clears those bit sets.
		startRingSearch(false);
		extractCycles(rings, cycleSets);
		return getRings();
	    } else if (mode.equals("findCSSR")) {
		startRingSearch(true);
		extractCycles(rings, cycleSets);
		return getRings();
	    } else if (mode.equals("getSSSRBondSet")) {
	      // These modes run a fresh search first, so they need no earlier find call.
	      startRingSearch(false);
	      computeBondSet();
	      return getBondSet();
	    } else if (mode.equals("getSSSRBondIndexes")) {
	      startRingSearch(false);
	      computeBondIndexes();
	      return getBondIndexes();
	    }
	}
	return null;
    }
 
    /**
     * Per-node mailboxes: sendMessages fills neighbours' inboxes from a node's outbox, and
     * reduceNode moves survivors back to the outbox.
     */
    public class INode  {
	private IMessage[] inbox;
	private int inboxSize = 0;
	private IMessage[] outbox;
	private int outboxSize = 0;
    
	public INode () {
	    inbox = new IMessage[4];
	}
    
	public INode (int ini) {
	    inbox = new IMessage[ini];
	}
    
	public void addInbox (IMessage m) {
	    if (inbox == null)
		inbox = new IMessage[4];
	    else if (inboxSize >= inbox.length) {
		// Grows by doubling the current size and keeps the existing entries.
		IMessage[] tmpog = new IMessage[inboxSize * 2];
		System.arraycopy(inbox, 0, tmpog, 0, inboxSize);
		inbox = tmpog;
	    }
	    inbox[inboxSize++] = m;
	}
    
	public void addOutbox (IMessage m) {
	    if (outbox == null)
		outbox = new IMessage[4];
	    else if (outboxSize >= outbox.length) {
		IMessage[] tmpag = new IMessage[outboxSize * 2];
		System.arraycopy(outbox, 0, tmpag, 0, outboxSize);
		outbox = tmpag;
	    }			
	    outbox[outboxSize++] = m;
	}
    
	int getInboxSize() {
	    return inboxSize;
	}
    
	IMessage[] getInbox() {
	    return inbox;
	}    

	int getOutboxSize() {
	    return outboxSize;
	}
    
	IMessage[] getOutbox() {
	    return outbox;
	}

	/**
	 * Only nulls the slots; callers must recycle the messages before clearing.
	 */
	void clearOutbox() {
	    for (int i = 0; i < outboxSize; i++)
		outbox[i] = null;
	    outboxSize = 0;
	}

	void clearInbox() {
	    for (int i = 0; i < inboxSize; i++)
		inbox[i] = null;
	    inboxSize = 0;
	}
    } // INode
    

    /**
     * One path in flight: first is the start node, last the start bond kept through copies,
     * bondBits every bond crossed, and nodeBits what createMessage and mergeNodes put there.
     */
    public class IMessage {
	int first;
	int[] nodeBits;
	int last;
	int[] bondBits;
	
	public IMessage (int startNode, int aktualNode, int lastedge, int edgeCount, int nodeCount) {
	    first = startNode;
	    nodeBits = new int[(nodeCount / bitsPerWord) + 1];
	    addNode(aktualNode);			
	    last = lastedge;
	    bondBits = new int[(edgeCount / bitsPerWord) + 1];
	    setBit(last, bondBits); 
	}

	public final int getFirst() {
	    return first;
	}

	public final int[] getNodeBits() {
	    return nodeBits;
	}

	public final boolean hasNode(int index) {		
	    return ((nodeBits[index / bitsPerWord] & 
		     (1 << (bitsPerWord - 1 - (index % bitsPerWord)))
		     ) != 0);
	}

	public final void mergeNodes(int[] nbs) {
	    // ORs only over the shorter of the two lengths.
	    int len = nodeBits.length < nbs.length ? nodeBits.length : nbs.length;
	    for (int i = 0; i < len; i++) {
		nodeBits[i] = nodeBits[i] | nbs[i];
	    }
	}


	public final int getLast() {
	    return last;
	}

	public final boolean hasBond(int index) {		
	    return ((bondBits[index / bitsPerWord] & 
		     (1 << (bitsPerWord - 1 - (index % bitsPerWord)))
		     ) != 0);
	}

	public int[] getBondBits() {
	    return bondBits;
	}

	public void setBondBits(int[] bn) {
	    // Copies only the shorter length, leaving any extra words of bondBits unchanged.
	    int len = bondBits.length < bn.length ? bondBits.length : bn.length;
	    System.arraycopy(bn, 0, bondBits, 0, len);
	}

	public void addNode(int idx) {
	    setBit(idx, nodeBits);
	}	

	public void addBond(int idx) {
	    setBit(idx, bondBits);
	}

	// could be outside of class as a static method!!!
	public void setBit(int index, int[] msg) {
	    msg[index / bitsPerWord] |= (1 << (bitsPerWord - 1 - (index % bitsPerWord)));	
	}

	/**
	 * first, last and the bond bits come from m while the node bits are cleared, so the caller's
	 * addNode leaves only the current node.
	 */
	public void copyFrom(IMessage m, int ai) {
	    this.first = m.getFirst();
	    int[] mn = m.getNodeBits();
	    if (mn.length > nodeBits.length)
		nodeBits = new int [mn.length];
	    else
		resetBits(nodeBits);
	    this.last = m.getLast();

	    int[] mb = m.getBondBits();
	    if (mb.length > bondBits.length)
		bondBits = new int [mb.length];
	    
	    setBondBits(mb);
	}

	public void reset (int startNode, int aktualNode, int lastedge, int edgeCount, int nodeCount) {
	    this.first = startNode;
	    
	    // Arrays are kept and cleared when large enough; afterwards only the start bond bit is
	    // set.
	    if ((nodeCount / bitsPerWord) + 1 > nodeBits.length) {
		nodeBits = new int[(nodeCount / bitsPerWord) + 1];
	    } else {
		resetBits(nodeBits);
	    }
	    this.last = lastedge;

	    if ((edgeCount / bitsPerWord) + 1 > bondBits.length) {
		bondBits = new int[(edgeCount / bitsPerWord) + 1];
	    } else {
		resetBits(bondBits);
	    }
	    setBit(last, bondBits); 
	}

	public String toString () {
	    return "first "+first+" message "+last;
	}	
    } // IMessage

    static void resetBits(int[] a) {
	clearArray(a);
    }

    /**
     * Cached on first use by startRingSearch and shared by all instances.
     */
    static Class selectionClass;

    static Class classForName(String cname) {
	try {
	    return Class.forName(cname);
	} catch (ClassNotFoundException e) {
	    // Turns the checked exception into an unchecked error, so startRingSearch needs no catch.
	    throw new NoClassDefFoundError(e.getMessage());
	}	
    }
} // SSSR
