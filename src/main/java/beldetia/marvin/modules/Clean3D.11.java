package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import java.io.Serializable;

public class Clean3D extends MarvinModule
    implements CallbackIface {

    //////////////////////////////////////////////////////////////
    ///////////////   BUILDING PARAMETER LOG       ///////////////
    //////////////////////////////////////////////////////////////

    public static class CleanCheck {
	/**
	 * Records the build as a graph. Nodes carry step, type, conformer index and a Double. Links
	 * carry the edge type and, for RICT and optimization edges, their descriptors.
	 */
	public static class BuildParamLog implements Serializable {

	    static final long serialVersionUID = -582320810599834827L;

	    public LDAG graph = null;

	    public static final int NODE_TYPE_FRAGC = 0;
	    public static final int NODE_TYPE_FINAL = 1;

	    public static final int EDGE_CONF_CONF = 0;
	    public static final int EDGE_TRIANG = 1;
	    public static final int EDGE_OPTIMIZATION = 2;
	    public static final int EDGE_RICT = 3;

	    public static final int COL_STEP = 0;

	    public static final int STRUCT_FLAG_NONE = 0;
	    public static final int STRUCT_FLAG_ONE = 1;
	    public static final int STRUCT_FLAG_TWO = 2;
	    public static final int STRUCT_FLAG_THREE = 3;

	    public static final int EDGE_MERGE = 4;

	    /**
	     * COL_TYPE is a slot column and COL_VALUE a link column. Link column 0 always holds the
	     * edge type, so sharing index 1 does not mix them.
	     */
	    public static final int COL_TYPE = 1;
	    public static final int COL_VALUE = 1;
	    public static final int COL_CONF = 2;

	    ////////////////////////////////////////
	    public int getNodeType(int node) {
		return ((Integer) graph.getSlotValue(node,
						    COL_TYPE)).intValue();
	    }
	    public int getEdgeType(int edge) {
		return ((Integer) graph.getLinkValue(edge,
						     0)).intValue();
	    }
	    public int getNodeConf(int node) {
		return ((Integer) graph.getSlotValue(node,
						    COL_CONF)).intValue();
	    }
	    public int getNodeStep(int node) {
		return ((Integer) graph.getSlotValue(node,
						     COL_STEP)).intValue();
	    }
	    /**
	     * Only valid for RICT edges; on an optimization edge the cast throws ClassCastException.
	     */
	    public FragmentAtomFuseItem.RICTdescItem getItem(int edge) {
		return (FragmentAtomFuseItem.RICTdescItem) 
		    graph.getLinkValue(edge,COL_VALUE);
	    }

	    ////////////////////////////////////////

	    public pstore computeLimits() {
		pstore limits = new pstore();
		// find the conformer 0 fragment node of the highest step
		int start = 0;
		int maxstep = -1;
		int[][] lids = graph.linkIdsByTarget();
		for (int node = 0; node < graph.slotCount(); node ++) {
		    if (getNodeType(node) == NODE_TYPE_FRAGC) {
			int step = getNodeStep(node);
			// Strict comparison keeps the lowest-index node on equal steps. If no conformer-0
			// fragment node exists, the walk starts from node 0.
			if (getNodeConf(node) == 0)
			    if (maxstep < step) {
				maxstep = step;
				start = node;
			    }
		    }
		}

		// track nodes backward along the incoming edges
		int node = start;
		while (node != -1) {
		    int conf = getNodeConf(node);
		    switch(getNodeType(node)) {
		    case NODE_TYPE_FRAGC:
  	                // Keeps the largest conformer index met on the path, not a count. Example:
  	                // indexes 0 and 3 give 3.
  	                limits.trackConformerCount(conf);
			break;
		    case NODE_TYPE_FINAL:
			// Only the first incoming link is checked, so every final node needs at least one.
			// Finals produced by optimization are not counted.
			if (getEdgeType(lids[node][0]) != EDGE_OPTIMIZATION)
			    limits.trackFinalCount(conf);
			break;
		    }
		    int item_edge = -1;
		    // Follows the first incoming edge that is not CONF_CONF. A node reached only by
		    // CONF_CONF edges, or by none, ends the walk.
		    for (int li = 0; li < lids[node].length; li ++) {
			int edge = lids[node][li];
			if (getEdgeType(edge) != EDGE_CONF_CONF) {
			    item_edge = edge;
			    break;
			}
		    }
		    // Minima are reset and refilled from every node of this node's step before the limits
		    // below are taken. Relative values are then measured against the best item of the same
		    // step. Example: step rmsd0 values 0.2 and 0.5, path item 0.5, giving a relRmsd0
		    // candidate of 0.3.
		    if (item_edge != -1) {
			// collect all nodes of this node's step
			int this_step = getNodeStep(node);
			int src[] = { COL_STEP };
			Object crit[] = { new Integer(this_step) };
			int[] nodes = graph.findAll(src, crit);
			limits.resetMinima();
			// process all nodes on this level
			for (int ni = 0; ni < nodes.length; ni ++) {
			    // lids is indexed by target, so these are the incoming edges of each node in the
			    // step, of any type.
			    for (int li = 0; li < lids[nodes[ni]].length; li++) {
				int link = lids[nodes[ni]][li];
				switch (getEdgeType(link)) {
				case EDGE_OPTIMIZATION:
				    FragmentAtomFuseStore.FinalDescriptor d 
					= (FragmentAtomFuseStore.FinalDescriptor) graph.getLinkValue(link,COL_VALUE);
				    limits.trackDescriptorMinimum(d,null);
				    break;
				case EDGE_RICT:
				    limits.trackItemMinima((FragmentAtomFuseItem.RICTdescItem) graph.getLinkValue(link,COL_VALUE));
				    break;
				}
			    }
			}
		    }

		    node = -1;
		    if (item_edge != -1) {
			switch (getEdgeType(item_edge)) {
			case EDGE_RICT:
			    limits.trackItemLimits((FragmentAtomFuseItem.RICTdescItem) graph.getLinkValue(item_edge,COL_VALUE));
			    break;
			case EDGE_OPTIMIZATION:
			    limits.trackDescriptorLimits((FragmentAtomFuseStore.FinalDescriptor) graph.getLinkValue(item_edge,COL_VALUE),null);
			    break;
			}
			node = graph.linkSource(item_edge);
		    }
		}
		return limits;
	    }
		



	    ////////////////////////////////////////

	    public BuildParamLog(int size) {
		// The same capacity is used for all three LDAG sizes. Example: size 5 gives 1000.
		int count = size * 200;
		this.graph = new LDAG(count, count, count);
	    }

	    public void addFragmentNodes(int conf, FragmentStore fstore) {
		// Clears the whole graph, so this must be the first call of each build.
		graph.clear();
		int fc = fstore.getConformerCount(conf);
		for (int fi = 0; fi < fc; fi ++) {
		    int fnode = graph.addSlot(4);
		    // The conf argument is stored as the step; the fragment conformer index goes in
		    // COL_CONF.
		    graph.setSlotValue(fnode,COL_STEP, new Integer(conf));
		    graph.setSlotValue(fnode,COL_TYPE, new Integer(NODE_TYPE_FRAGC));
		    graph.setSlotValue(fnode,COL_CONF, new Integer(fi));
		    graph.setSlotValue(fnode,COL_CONF+1, new Double(0.0));
		}
	    }
	    public void addFuseNodes(int conf, FragmentAtomFuseStore fstore,
				     int count, int[] indexes, int[] toConf) {
		for (int si = 0; si < count; si ++) {
		    int stateful = graph.addSlot(4);
		    graph.setSlotValue(stateful,COL_STEP, new Integer(conf));
		    graph.setSlotValue(stateful,COL_TYPE, new Integer(NODE_TYPE_FRAGC));
		    graph.setSlotValue(stateful,COL_CONF, new Integer(si));
		    graph.setSlotValue(stateful,COL_CONF+1, new Double(0.0));

		    int tarconf = fstore.getTargetIndex(fstore.getTargetIndex(indexes[si]));
		    int srcfind[] = {COL_STEP, COL_TYPE, COL_CONF};
		    Object val[] = { new Integer(conf-1), new Integer(NODE_TYPE_FRAGC), new Integer(tarconf) };

		    int sf = graph.findLast(srcfind, val);
		    
		    // The last addLink argument matches the link columns used: 1 here (type), 2 for RICT
		    // (type, item), 3 for optimization (type, two descriptors).
		    int confLink = graph.addLink(sf, stateful, 1);
		    graph.setLinkValue(confLink,0, new Integer(EDGE_CONF_CONF));

		    int srcfind2[] = {COL_STEP, COL_TYPE, COL_CONF};
		    Object val2[] = { new Integer(conf), new Integer(NODE_TYPE_FINAL), new Integer(indexes[si]) };

		    // The final node for indexes[si] at this step must already exist, so the final and
		    // descriptor nodes of a step are added before its fuse nodes.
		    int si2 = graph.findLast(srcfind2, val2);
		    // The MERGE edge ties the fuse node to the final node it came from.
		    int to_step = graph.addLink(si2, stateful, 1);
		    graph.setLinkValue(to_step,0, new Integer(EDGE_MERGE));
		}
	    }
	    // propagation of one fragment configuration to one final state
	    public void addFinalNode(int conf, int fi, int ai) {
		int finalN = graph.addSlot(4);
		graph.setSlotValue(finalN,COL_STEP, new Integer(conf));
		graph.setSlotValue(finalN,COL_TYPE, new Integer(NODE_TYPE_FINAL));
		graph.setSlotValue(finalN,COL_CONF, new Integer(ai));
		graph.setSlotValue(finalN,COL_CONF+1, new Double(0.0));

		int srcfind[] = {COL_STEP, COL_TYPE, COL_CONF};
		Object val[] = { new Integer(conf-1), new Integer(NODE_TYPE_FRAGC), new Integer(fi) };
		
		int sf = graph.findLast(srcfind, val);
		
		int triangl = graph.addLink(sf, finalN, 1);
		graph.setLinkValue(triangl,0, new Integer(EDGE_TRIANG));
	    }

	    // RICT move to final
	    public void addRictEdge(int conf, int tconf, int ai, FragmentAtomFuseItem.RICTdescItem item) {
		int tarN = graph.addSlot(4);
		graph.setSlotValue(tarN,COL_STEP, new Integer(conf));
		graph.setSlotValue(tarN,COL_TYPE, new Integer(NODE_TYPE_FINAL));
		graph.setSlotValue(tarN,COL_CONF, new Integer(ai));
		graph.setSlotValue(tarN,COL_CONF+1, new Double(0.0));

		int srcfind[] = {COL_STEP, COL_TYPE, COL_CONF};
		Object val[] = { new Integer(conf-1), new Integer(NODE_TYPE_FRAGC), new Integer(tconf) };
		
		int sf = graph.findLast(srcfind, val);
		
		int rict = graph.addLink(sf, tarN, 2);
		graph.setLinkValue(rict,0, new Integer(EDGE_RICT));
		graph.setLinkValue(rict,COL_VALUE, item); 
	    }
	    // optimization edge from a final node to a new final node
	    public int addDescriptorNode(int conf, int tconf, int ai, FragmentAtomFuseStore.FinalDescriptor set) { 
		int tarN = graph.addSlot(4);
		graph.setSlotValue(tarN,COL_STEP, new Integer(conf));
		graph.setSlotValue(tarN,COL_TYPE, new Integer(NODE_TYPE_FINAL));
		graph.setSlotValue(tarN,COL_CONF, new Integer(ai));
		graph.setSlotValue(tarN,COL_CONF+1, new Double(0.0));

		int srcfind[] = {COL_STEP, COL_TYPE, COL_CONF};
		Object val[] = { new Integer(conf), new Integer(NODE_TYPE_FINAL), new Integer(tconf) };
		
		// The source is a final node of the same step, so optimization edges chain final to final
		// within one step.
		int sf = graph.findLast(srcfind, val);
		
		int optim = graph.addLink(sf, tarN, 3);
		graph.setLinkValue(optim,0, new Integer(EDGE_OPTIMIZATION));
		graph.setLinkValue(optim,COL_VALUE, set);
		// The returned link id is what setDescriptor needs.
		return optim;
	    }
	    public void setDescriptor(int edge, FragmentAtomFuseStore.FinalDescriptor set) {
		// Fills the third link column. printGraph prints this descriptor for every optimization
		// edge, so it must be set before printing.
		graph.setLinkValue(edge,COL_VALUE+1, set);
	    } 

	    ////////////////////////////////////////
	    public void printGraph(debugPrintout out) {
		// print by conformers, steps are horizontal direction
		
		// find and extract all steps encountered
		int maxStep = 0;
		int maxConf = 0;
		
		for (int slot = 0; slot < graph.slotCount(); slot ++) {
		    int step = ((Integer)graph.getSlotValue(slot,COL_STEP)).intValue();
		    int conf = ((Integer)graph.getSlotValue(slot,COL_CONF)).intValue();
		    if (step > maxStep) maxStep = step;
		    if (conf > maxConf) maxConf = conf;
		}
		// create data space
		int[][][] graphInfo = new int[maxStep+1][][];
		// for each step, assign x as conformers and y as depth
		int depths[] = graph.computeDepths(0);

		for (int step = 0; step <= maxStep; step ++) {
		    int firstToCheck = graph.findLastWithOne(0, new Integer(step));
		    // Depth rows per step come from the last node with that step in column 0. Every step
		    // from 0 to maxStep needs at least one node.
		    graphInfo[step] = new int[graph.depthAt(firstToCheck,0)][1];    
		}
		for (int slot = 0; slot < graph.slotCount(); slot ++) {
		    int step = ((Integer)graph.getSlotValue(slot,COL_STEP)).intValue();
		    int conf = ((Integer)graph.getSlotValue(slot,COL_CONF)).intValue();
		    // First pass stores the largest conformer index per cell in element 0. The next loop
		    // resizes each cell to that index plus one.
		    if (graphInfo[step][depths[slot]][0] < conf)
			graphInfo[step][depths[slot]][0] = conf;
		}
		for (int step = 0; step <= maxStep; step ++)
		    for (int ydepth = 0; ydepth < graphInfo[step].length; ydepth ++) {
			graphInfo[step][ydepth] = new int[graphInfo[step][ydepth][0] + 1];
			for (int xconf = 0; xconf < graphInfo[step][ydepth].length; xconf ++)
			    graphInfo[step][ydepth][xconf] = -1;
		    }
		for (int slot = 0; slot < graph.slotCount(); slot ++) {
		    int step = ((Integer)graph.getSlotValue(slot,COL_STEP)).intValue();
		    int conf = ((Integer)graph.getSlotValue(slot,COL_CONF)).intValue();
		    // When two nodes share step, depth and conformer, the later slot wins.
		    graphInfo[step][depths[slot]][conf] = slot;
		}
		out.openTable(); 
		out.openRow(); 

		out.printStyledCell(1,1,"");
		for (int step = 0; step <= maxStep; step ++)
		    out.printStyledCell(1,2*graphInfo[step].length,
					"Step: " + step);
		// Must run before linkIdsBySource is read below.
		graph.buildSourceIndex();
		// row per conformer
		for (int conf = 0; conf <= maxConf; conf ++) {
		    out.openRow(); 
		    out.printStyledCell(2,1,"" + conf);
		    for (int step = 0; step <= maxStep; step ++)
			for (int depth = 0; depth < graphInfo[step].length; depth ++) {
			    if (graphInfo[step][depth].length > conf)
				if (graphInfo[step][depth][conf] != -1) {
				    int node = graphInfo[step][depth][conf];
				    String info = "<B>" + node + "</B> ";
				    switch (((Integer)graph.getSlotValue(node,COL_TYPE)).intValue()) {
				    case NODE_TYPE_FRAGC:
					info += "<B>C</B>"; break;
				    case NODE_TYPE_FINAL:
					info += "<B>f</B>"; break;
				    }
				    
				    out.printStyledCell(2,1,info);
				    out.print("<TD><CENTER>&nbsp;");

				    for (int linki = 0; linki < graph.linkIdsBySource[node].length; linki ++) {
					int link = graph.linkIdsBySource[node][linki];
					if (((Integer)graph.getLinkValue(link,0))
					    .intValue() != EDGE_CONF_CONF) {
					    // markup by type
					    int finnum = graph.linkTarget(link);
					    switch (((Integer)graph.getLinkValue(link,0))
						    .intValue()) {
					    case EDGE_TRIANG:
						out.print("(" + finnum + ":T) "); break;
					    case EDGE_OPTIMIZATION:
						out.beginSection("(" + finnum + ":O) ");
						FragmentAtomFuseStore.FinalDescriptor fdesc1 = (FragmentAtomFuseStore.FinalDescriptor) graph.getLinkValue(link,COL_VALUE);
						FragmentAtomFuseStore.FinalDescriptor fdesc2 = 
						    (FragmentAtomFuseStore.FinalDescriptor) graph.getLinkValue(link,COL_VALUE+1);
						out.openTable();
						FragmentAtomFuseStore.FinalDescriptor.printHeader(out);
						fdesc1.printRow(0,out);
						fdesc2.printRow(1,out);
						out.closeTable();
						out.endSection();
						break;
					    case EDGE_RICT:
						out.beginSection("(" + finnum + ":R) ");
						out.println("RICT descriptor");
						FragmentAtomFuseItem.RICTdescItem item = (FragmentAtomFuseItem.RICTdescItem) graph.getLinkValue(link,COL_VALUE); 

						out.openTable();
						FragmentAtomFuseItem.RICTdescItem.printHeader(out);
						item.print(0,out);
						out.closeTable();
						out.endSection();
						break;
					    case EDGE_MERGE:
						out.print("(" + finnum + ":M) ");
						break;
					    }
					    info += ")";
					}
				    }
				    if (info == "")
					info = "...";
				    out.print("</CENTER></TD>");
				} else {
				    out.printStyledCell(2,1,"");
				    out.printCell("");
				}
			    else {
				out.printStyledCell(2,1,"");
				out.printCell("");
			    }
			}
		    out.openRow();
		    for (int step = 0; step <= maxStep; step ++)
			for (int depth = 0; depth < graphInfo[step].length; depth ++) {
			    if (graphInfo[step][depth].length > conf)
				if (graphInfo[step][depth][conf] != -1) {
				    int node = graphInfo[step][depth][conf];
				    String info = "";

				    for (int linki = 0; linki < graph.linkIdsBySource[node].length; linki ++) {
					int link = graph.linkIdsBySource[node][linki];
					// markup by type
					if (((Integer)graph.getLinkValue(link,0))
					    .intValue() == EDGE_CONF_CONF) {
					    info += "(" + graph.linkTarget(link) + ":";
					    switch (((Integer)graph.getLinkValue(link,0))
						    .intValue()) {
					    case EDGE_CONF_CONF:
						info += "CC";
						break;
					    default:
					    }
					    info +=  ") ";
					}
				    }
				    if (info == "")
					info = "...";
				    out.printCell(info);
				    
				} else 
				    out.printCell("");
			    else {
				out.printCell("");
			    }
			}
		}
		out.closeTable();
	    }

	    public void dumpGraph() {
		System.err.println("Nodes");
		for (int i = 0; i < graph.slotCount(); i ++) {
		    int step = ((Integer) graph.getSlotValue(i, COL_STEP)).intValue();
		    int conf = ((Integer) graph.getSlotValue(i, COL_CONF)).intValue();
		    int type = ((Integer) graph.getSlotValue(i, COL_TYPE)).intValue();
		    System.err.print("    " + i + "  ");
		    System.err.print(" Step: " + step);
		    System.err.print(" Conf: " + conf);
		    System.err.print(" Type: ");
		    switch (type) {
		    case NODE_TYPE_FRAGC:
			System.err.print("FRAGC"); break;
		    case NODE_TYPE_FINAL:
			System.err.print("Final"); break;
		    }
		    System.err.println();
		}
		System.err.println("Edges");
		for (int i = 0; i < graph.linkCount(); i ++) {
		    int src = graph.linkSource(i);
		    int dst = graph.linkTarget(i);
		    int type = ((Integer) graph.getLinkValue(i, 0)).intValue();
		    System.err.print("    " + i + "  ");
		    System.err.print(" Src: " + src);
		    System.err.print(" Dst: " + dst);
		    System.err.print(" Type: ");
		    switch (type) {
		    case EDGE_CONF_CONF:
			System.err.print("CONF-CONF"); break;
		    case EDGE_TRIANG:
			System.err.print("TRIANG"); break;
		    case EDGE_OPTIMIZATION:
			System.err.print("optimizationF"); break;
		    case EDGE_RICT:
			System.err.print("RICT"); break;
		    case EDGE_MERGE:
			System.err.print("MERGE to store"); break;
		    }
		    System.err.println();
		}
	    }

	    /**
	     * Absolute limits are plain maxima. Relative limits are maxima of value minus the per-step
	     * minimum. List positions are maxima of item positions and optimization step counts.
	     */
	    public static class pstore implements Cloneable {
		// Absolute limits
		public int conformerCount = 0;
		public int finalCount = 0;

		public double absRmsd0 = 0.0;
		public double absRmsd1 = 0.0;
		public double absDe = 0.0;

		// Relative limits
		public double relRmsd0 = 0.0;
		public double relRmsd1 = 0.0;
		public double relDe = 0.0;

		// internal minima
		double minF = Double.MAX_VALUE;
		double minE = Double.MAX_VALUE;
		double minDe = Double.MAX_VALUE;

		// maximal list positions
		public int maxListRmsd0 = 0;
		public int maxListRmsd1 = 0;
		public int maxListDe = 0;

		////////////////

		public void resetMinima() {
		    this.minF = Double.MAX_VALUE;
		    this.minE = Double.MAX_VALUE;
		    this.minDe = Double.MAX_VALUE;
		}

		public void trackItemLimits(FragmentAtomFuseItem.RICTdescItem item) {
		    if (this.absRmsd0 < item.rmsd0)
			this.absRmsd0 = item.rmsd0;
		    if (this.absRmsd1 < item.rmsd1)
			this.absRmsd1 = item.rmsd1;
		    
		    if (this.maxListRmsd0 < item.pos0)
			this.maxListRmsd0 = item.pos0;
		    if (this.maxListRmsd1 < item.pos1)
			this.maxListRmsd1 = item.pos1;
		    
		    if (this.relRmsd0 < (item.rmsd0 - this.minF))
			this.relRmsd0 = (item.rmsd0 - this.minF);
		    if (this.relRmsd1 < (item.rmsd1 - this.minE))
			this.relRmsd1 = (item.rmsd1 - this.minE);
		}

		public void trackItemMinima(FragmentAtomFuseItem.RICTdescItem item) {
		    if (this.minF > item.rmsd0) 
			this.minF = item.rmsd0;
		    if (this.minE > item.rmsd1) 
			this.minE = item.rmsd1;
		}

		/**
		 * The minimum for this step must be tracked first, or the relative energy difference is
		 * not updated.
		 */
		public void trackDescriptorLimits(FragmentAtomFuseStore.FinalDescriptor d, FragmentAtomFuseStore.FinalDescriptor ddev) {
		    if (this.absDe < d.energy)
			this.absDe = d.energy;
		    if (this.maxListDe < d.optSteps)
			this.maxListDe = d.optSteps;
		    if (this.relDe < (d.energy - this.minDe))
			this.relDe = (d.energy - this.minDe);
		}

		public void trackDescriptorMinimum(FragmentAtomFuseStore.FinalDescriptor d, FragmentAtomFuseStore.FinalDescriptor ddev) {
		    if (this.minDe > d.energy)
			this.minDe = d.energy;
		}

		public void trackConformerCount(int count) {
		    if (this.conformerCount < count)
			this.conformerCount = count;
		}
		public void trackFinalCount(int count) {
		    if (this.finalCount < count)
			this.finalCount = count;
		}

		public void printLimits() {
		    System.err.println("Tightest limits to reach low-energy result:");
		    System.err.println("   Conformers:      " + this.conformerCount);
		    System.err.println("   Finals:          " + this.finalCount);
		    System.err.println("  Absolute values:");
		    System.err.println("   RMSD0:           " + this.absRmsd0);
		    System.err.println("   RMSD1:           " + this.absRmsd1);
		    System.err.println("   DE before opt.:  " + this.absDe);
		    System.err.println("  Relative values:");
		    System.err.println("   DRMSD0:          " + this.relRmsd0);
		    System.err.println("   DRMSD1:          " + this.relRmsd1);
		    System.err.println("   DDE before opt.: " + this.relDe);
		    System.err.println("  Max list positions:");
		    System.err.println("   RMSD0:           " + this.maxListRmsd0);
		    System.err.println("   RMSD1:           " + this.maxListRmsd1);
		    System.err.println("   DE before opt.:  " + this.maxListDe);
		}
	    }
	}
    }
}
