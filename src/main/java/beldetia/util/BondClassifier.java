package beldetia.util;

import beldetia.struc.CGraph;

/**
 * Depth-first search over the graph's getCtab adjacency lists that marks ring vertices and ring
 * bonds and records visit order and a component per vertex. classify must run before any getter is
 * used.
 */
public class BondClassifier
{
	//CTAB of the graph
	protected int[][] adjacency = null;
	
	//stack for the dfs algorithm
	private int[] dfsStack = null;
	//int visited states (0: non visited, 1: on dfs stack, 2: visited)
	private int[] visitState = null;
	//booleans showing that vertex is in a ring or not
	private boolean[] inRing = null;
	//booleans showing that bond is a ring bond or not
	private boolean[] ringBond = null;
	//main order list, the vertices in visiting order
	private int[] order = null;
	//component association, by the order index of the component's first vertex
	private int[] component = null;
	
	//number of vertices currently placed in the order list
	private int orderCount = 0;
	//first index of the current component
	private int componentStart = 0;
	//number of vertices on the stack (used stack from first to last valid item)
	private	int stackSize = 0;

	public BondClassifier()
	{
		//initial array size
		resetArrays(64);
	}

	public int getOrderCount()
	{
		return orderCount;
	}

	/**
	 * returns true if vertex has been in a ring
	 */
	public boolean isInRing(int v)
	{
		return inRing[v];
	}

	/**
	 * returns true if bond (v1,v2) is in a ring
	 */
	public boolean isRingBond(int v1,int v2)
	{
		return ringBond[pairIndex(v1,v2)];
	}

	public int getOrderAt(int i)
	{
		return order[i];
	}

	public int getComponent(int vertex)
	{
		return component[vertex];
	}

	//must be run before doing classification
	public void classify(CGraph graph)
	{
		adjacency = graph.getCtab();
		
		//check array lengths
		resetArrays(adjacency.length);
				
		//run dfs for all nodes
		for(int i=0;i<adjacency.length;i++)
		{
			if(visitState[i] == 0)
			{
				// All vertices reached from one root share the order index where that root's tree
				// starts.
				componentStart = orderCount;
				dfs(i);
			}
		}
	}
	
	//recursive dfs search, order of calls and push/pops are from left to right, from top to bottom
	private void dfs(int node)
	{	
		//step 1, prevent double visiting
		if(visitState[node] == 2)
			return;
		
		// Reaching a vertex that is still on the stack means a back edge has closed a ring through
		// every vertex above it on the stack.
		if(visitState[node] == 1)
		{
			markRing(node);
			return;
		}
		
		//step 2, mark and visit
		visitState[node] = 1;
		component[node] = componentStart;
		order[orderCount++] = node;
		
		//push to stack, to get the dfs tree
		dfsStack[stackSize++] = node;
		
		//get parent of current dfs tree
		//used by storing the previous stack top, even if the parent is not left
		//to visit, in order to prevent double processing via multigraph edges.
		int parent = (stackSize>=2)?dfsStack[stackSize-2]:-1;
		
		//process every neighbor
		for(int i=0,len=adjacency[node].length;i<len;i++)
		{
			int next=adjacency[node][i];
			
			// Without this skip, each tree edge seen again from the child would be taken for a
			// two-vertex ring.
			if(parent == next)
				continue;
			
			dfs(next);
		}
		
		//step 3, done with this subtree, set visited, pop from stack
		visitState[node] = 2;
		--stackSize;
	}
	
	//marks the ring closed by reaching node again, walking down the stack
	private void markRing(int node)
	{		
		int cur = node;
		
		// Walks from the stack top down to node, marking each consecutive stack pair as a ring
		// bond. The closing bond back to node is marked after the loop.
		for(int s = stackSize-1;dfsStack[s] != node;--s)
		{
			ringBond[pairIndex(cur,dfsStack[s])] = true;
			inRing[dfsStack[s]] = true;
			cur = dfsStack[s];
		}
				
		inRing[node] = true;
		ringBond[pairIndex(cur,node)] = true;
	}
	
	//return pair index in ringBond(pairIndex(i,j))
	private int pairIndex(int i,int j)
	{
		// Triangular index for an unordered pair with i != j: (3,1) and (1,3) both give 3*2/2+1 =
		// 4, which is always below size*(size-1)/2 for vertices below size.
		return (i>j)?(i*(i-1)/2 + j):(j*(j-1)/2 + i);
	}
	
	//reset arrays to match needed size
	private void resetArrays(int len)
	{
		//size would be a power of two
		int size = visitState != null ? visitState.length : 1;
		// Doubles from the current capacity, so the arrays only ever grow. 100 vertices over a
		// capacity of 64 gives 128, and ringBond gets 128*127/2 = 8128 entries.
		while(size < len)
			size <<= 1;
				
		//if needed, rebuild arrays and reset all entries
		if(visitState == null || size > visitState.length)
		{
			visitState = new int[size];
			dfsStack = new int[size];
			order = new int[size];
			component = new int[size];
			inRing = new boolean[size];
			ringBond = new boolean[size*(size-1)/2];
		}
			
		for(int i=0;i<visitState.length;i++)
			visitState[i] = 0;
		
		for(int i=0;i<order.length;i++)
			order[i] = -1;
		
		for(int i=0;i<inRing.length;i++)
			inRing[i] = false;
		
		for(int i=0;i<ringBond.length;i++)
			ringBond[i] = false;
			
		orderCount = 0;
		stackSize = 0;
	}
}
