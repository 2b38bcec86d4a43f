/*
 * Models a chemical reaction as three lists of molecules (reactants, products and agents) plus a
 * reaction arrow that decides which list each molecule belongs to. A molecule's center is
 * projected onto the arrow. A projection of 0 or less makes it a reactant, a projection strictly
 * between 0 and 1 an agent, and 1 or more a product; regroupStructures and
 * sortStructuresByArrowDistance use this rule to rebuild and order the lists. Graph-level access
 * goes through a union of all structures, and index-based edits walk reactants, then products,
 * then agents, summing node or edge counts as offsets. The computed arrow and the per-structure
 * centers are cached until the grinvCC counter moves past arrowStamp, and a fixed arrow stored in
 * arrowPoints overrides the computed one. Custom serialization writes the transient state in a
 * versioned layout.
 */
package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * Represents a triple of structure collections -
 * reactants, products and agents - and an oriented line for the reaction arrow.
 */
public class RxnMolecule extends Molecule {
    private static final long serialVersionUID = -2863036104564183121L;

    /**
     * Indexed by arrowType. getReactionArrowTypeName reads from it, and the string setter searches
     * it case-insensitively.
     */
    private static final String[] ARROW_TYPE_NAMES = {
        "DEFAULT",
        "RESONANCE",
        "RETROSYNTHETIC",
        "EQUILIBRIUM",
    };
    /**
     * When every group is empty, computeArrowPositions puts the reactant and product reference
     * points at x = -7.7 and x = 7.7.
     */
    private static final double DEFAULT_ARROW_LENGTH = 7.7;

    /**
     * Number of groups, and also the length of the structures array and of centers.
     */
    public static final int TYPE_COUNT = 3;
    /**
     * Group indices into structures and centers; classifyPoint also returns these values as type
     * codes.
     */
    public static final int REACTANTS = 0;
    public static final int PRODUCTS = 1;
    public static final int AGENTS = 2;

    /**
     * Flag bit that can be OR-ed into a type for getStructure. Masking with TYPE_MASK strips it,
     * so REACTANTS|RGROUPED = 4 still selects index 0.
     */
    public static final int RGROUPED = 4;
    public static final int TYPE_MASK = 3;

    /**
     * Indexed by REACTANTS, PRODUCTS and AGENTS. A null array or null entry means an empty group.
     * Contents are written by writeObject.
     */
    private transient Vector[] structures = null;

    /**
     * Computed arrow endpoints, written by computeArrowPositions from the atom positions of the
     * groups. They are current only while arrowStamp equals grinvCC.
     */
    private transient DPoint3 arrowStart = new DPoint3(0.0, 0.0, 0.0);
    private transient DPoint3 arrowEnd = new DPoint3(0.0, 0.0, 0.0);
    /**
     * Value of grinvCC at the last computeArrowPositions. The initial -1 forces a computation on
     * first use, and any grinvCC increment makes arrowStart, arrowEnd and the centers stale.
     */
    private transient long arrowStamp = -1;

    /**
     * Same stamp scheme, applied to the cached incomplete flag of isIncompleteReaction.
     */
    private transient long incompleteStamp = -1;
    private transient boolean incomplete = false;

    /**
     * Centers per group and per index, built by computeCenters. They are set to null whenever the
     * grouping or the coordinates change.
     */
    private transient DPoint3[][] centers = null;
    /**
     * Fixed arrow as [start, end]. When non-null, getArrowPoints returns it instead of the
     * computed arrow, so classification and sorting use it.
     */
    private transient DPoint3[] arrowPoints = null;
    private transient int arrowType = 0;

    /**
     * Also true when structures is null, because getStructureCount reports 0 for missing groups.
     */
    public boolean isEmpty() {
        for (int i = 0; i < TYPE_COUNT; i++) {
            if (getStructureCount(i) != 0) {
                return false;
            }
        }
        return true;
    }
    
    @Override
	public boolean isAtom() {
        return false;
    }

    @Override
	public boolean isBond() {
        return false;
    }

    @Override
	public boolean isReaction(){
        return true;
    }

    @Override
	public String getFormula() {
        // Builds "reactants->products", or "reactants->agents->products" when agents exist. For
        // example, reactants A and B with product C give "A+B->C".
        StringBuffer sb = new StringBuffer();
        appendStructures(sb,REACTANTS);
        sb.append("->");
        if (getStructureCount(AGENTS)!=0) {
            appendStructures(sb,AGENTS);
            sb.append("->");
        }
        appendStructures(sb,PRODUCTS);
        return sb.toString();
    }

    @Override
	public double getMass() {
        // Only the reactant structures are summed; products and agents add nothing to the result.
        double mass = 0.0;
        for (int i=0;i<getReactantCount();i++) {
            mass += getReactant(i).getMass();
        }
        return mass;
    }

    /**
     * Appends the formulas of one group in list order, with '+' before every one but the first; an
     * empty group appends nothing.
     */
    private void appendStructures(StringBuffer sb,int type) {
        for (int i = 0;i<getStructureCount(type);i++) {
            if (i>0) sb.append('+');
            sb.append(getStructure(type,i).getFormula());
        }
    }

    public static RxnMolecule getReaction(CGraph mol) {
        // A graph that is not a Molecule gives null. Otherwise its simplified form is tested,
        // unwrapping an RgMolecule to its root first.
        if (!(mol instanceof Molecule)) return null;
        mol = ((Molecule) mol).getSimplifiedMolecule();
        if (mol instanceof RgMolecule) {
            mol = ((RgMolecule)mol).getRoot();
        }
        return mol instanceof RxnMolecule ? (RxnMolecule)mol : null;
    }

    public int getReactantCount() {
        return getStructureCount(REACTANTS);
    }

    public int getProductCount() {
        return getStructureCount(PRODUCTS);
    }

    public int getAgentCount() {
        return getStructureCount(AGENTS);
    }

    /**
     * Gets the number of structures in <code>structures[type&TYPE_MASK]</code>.
     * @param type is an bitwise or-ed combination of the following:
     * <ul>
     * <li><code>REACTANTS=0</code>,</li>
     * <li><code>PRODUCTS=1</code>,</li>
     * <li><code>AGENTS=2</code> or </li>
     * <li><code>RGROUPED=4</code>,</li>
     * <li><code>TYPE_MASK=3</code>,</li>
     * </ul>
     * and exactly one of the first three flags is defined.
     */
    public int getStructureCount(int type) {
        // The mask keeps the low two bits, so the RGROUPED flag is ignored; for example
        // PRODUCTS|RGROUPED = 5 reads index 1. A null array or a null group counts as 0.
        return structures != null
            && structures[type & TYPE_MASK] != null
            ? structures[type & TYPE_MASK].size() : 0;
    }

    public Molecule getReactant(int i) {
        return getStructure(REACTANTS,i);
    }

    public Molecule getProduct(int i) {
        return getStructure(PRODUCTS,i);
    }

    public Molecule getAgent(int i) {
        return getStructure(AGENTS,i);
    }

    /**
     * Accesses <code>i</code>-th structure in the <code>type</code> structure collection.
     *
     * <p> If the <code>RGROUPED</code> flag is defined and the parent is an
     * <code>R-group</code> structure with R-groups, a copy of the structure
     * with the R-group definitions added is returned.
     *
     * @param type The type of the structure collection: reactants, products or agents
     * @param i The zero-based index >= 0 and < getStructureCount(type&TYPE_MASK).
     * @exception ArrayIndexOutOfBoundsException If the index is < 0 or >= structure count
     */
    public Molecule getStructure(int type,int i) {
        // Unlike getStructureCount, this has no null check on structures or on the group, so the
        // caller must make sure the group holds more than i elements.
        Molecule mol = (Molecule)(structures[type & TYPE_MASK].elementAt(i));
        if ((type & RGROUPED) != 0) {
            CGraph parent = getParent();
            // The R-group path runs only with RGROUPED set and a parent RgMolecule that has at
            // least one R-group; otherwise the stored molecule itself is returned.
            if (parent instanceof RgMolecule && ((RgMolecule) parent).getRgroupCount()>0) {
                // A fresh instance filled by clonelesscopy, not the stored molecule, is passed to
                // addRgroupsTo.
                Molecule tmp = (Molecule) mol.newInstance();
                mol.clonelesscopy(tmp);
                Molecule tmp2 = ((RgMolecule) parent).addRgroupsTo(tmp);
                // Keeps the input format of the stored molecule on the returned one.
                tmp2.setInputFormat(mol.getInputFormat());
                mol = tmp2;
            }
        }
        return mol;
    }

    public DPoint3 getCenter(int type, int i) {
        // Rebuilds the arrow and the centers when none are cached or when the stamp is stale. The
        // caller gets a new DPoint3 built from the cached center.
        if (centers == null || grinvCC != arrowStamp) {
            computeArrowPositions();
        }
        return new DPoint3(centers[type & TYPE_MASK][i]);
    }

    private DPoint3[] getArrowPoints() {
        // Returns the fixed arrow if one is set, otherwise the computed arrow, recomputing it
        // first when stale. Either way the points are new objects, so the caller's array does not
        // alias the fields.
        DPoint3[] arrowPoints = new DPoint3[2];
        if (this.arrowPoints != null) {
            arrowPoints[0] = new DPoint3(this.arrowPoints[0]);
            arrowPoints[1] = new DPoint3(this.arrowPoints[1]);
        }
        else{
            arrowPoints[0] = getArrowStart();
            arrowPoints[1] = getArrowEnd();
        }
        return arrowPoints;
    }

    private void setArrowPoints(DPoint3[] arrowPoints){
        // Reuses an existing two-element array and stores new points built from the first two
        // given ones.
        if (this.arrowPoints == null) {
            this.arrowPoints = new DPoint3[2];
        }
        this.arrowPoints[0] = new DPoint3(arrowPoints[0]);
        this.arrowPoints[1] = new DPoint3(arrowPoints[1]);
    }

    // the array arrowPoints will be fixed at the current position of the arrow
    public void setReactionArrow0(){
        // Both getters recompute first if grinvCC moved, so the fixed arrow matches the current
        // atom layout.
        if (arrowPoints == null) {
            arrowPoints = new DPoint3[2];
        }
        arrowPoints[0] = getArrowStart();
        arrowPoints[1] = getArrowEnd();
    }

    /**
     * Flattens all structures in reactant, product, agent order, then reassigns each one by its
     * center's projection onto the arrow and sorts every group by that projection. Example: with
     * the arrow from (0,0,0) to (2,0,0), centers at x = -1, 1 and 3 give d = -0.5, 0.5 and 1.5,
     * which means reactant, agent and product.
     */
    private void regroupStructures() {
        // Fixes the arrow before regrouping, so classification uses a stable arrow and not one
        // recomputed from the structures being moved.
        if (arrowPoints == null) {
            arrowPoints = getArrowPoints();
        }
        // Tells the parent graph that its content changed by bumping its counter.
        if (parentGraph != null) parentGraph.grinvCC++;
        // With no structures there is nothing to regroup, but the arrow stays fixed.
        if (structures == null) return;
        int rc = getReactantCount();
        int pc = getProductCount();
        int ac = getAgentCount();
        int r1 = rc+pc;
        int sum = r1 + ac;
        Vector structs = new Vector(sum);
        for (int i=0;i<sum;i++) {
            if (i<rc) {
				structs.addElement(structures[0].elementAt(i));
			} else if (i<r1) {
				structs.addElement(structures[1].elementAt(i-rc));
			} else {
				structs.addElement(structures[2].elementAt(i-r1));
			}
        }
        structures[REACTANTS] = new Vector();
        structures[PRODUCTS] = new Vector();
        structures[AGENTS] = new Vector();

        // Each distance array has room for sum entries, because any single group may receive every
        // structure.
        double[][] dist = new double[3][];
        dist[REACTANTS] = new double[sum];
        dist[PRODUCTS] = new double[sum];
        dist[AGENTS] = new double[sum];

        for (int i=0; i<sum; i++) {
            MoleculeGraph bj = (Molecule) structs.elementAt(i);
            DPoint3 p3 = bj.calcCenter();
            double d = determineArrowDistance(p3.x,p3.y,p3.z,arrowPoints);
            int where = d <= 0.0 ? REACTANTS : d < 1.0 ? AGENTS : PRODUCTS;
            // Uses the group size before addElement as the index, so dist[where][k] stays aligned
            // with element k of structures[where].
            dist[where][structures[where].size()] = d;
            structures[where].addElement(bj);
        }
        for (int i=0;i<3;i++) {
            // An empty group goes back to null, which getStructureCount and the other readers
            // treat as empty.
            if (structures[i].isEmpty()) {
                structures[i] = null;
            } else {
                sortByDistance(structures[i],dist[i]);
            }
        }
        // The grouping changed, so the centers are dropped; bumping grinvCC also marks the
        // computed arrow stale.
        centers = null;
        grinvCC++;
    }

    private void setArrowAndRebuild(DPoint3[] arrowPoints,int arrowType){
        // Order matters: the arrow points and type are stored first, and regroupStructures then
        // classifies against those points.
        setArrowPoints(arrowPoints);
        setReactionArrowType(arrowType);
        regroupStructures();
    }

    public int getReactionArrowType(){
        return arrowType;
    }

    public String getReactionArrowTypeName(){
        return ARROW_TYPE_NAMES[arrowType];
    }

    public void setReactionArrowType(int arrowType){
        this.arrowType = arrowType;
    }

    public void setReactionArrowType(String itemName) {
        // Matching ignores case, so "equilibrium" sets 3. An unknown name throws and leaves
        // arrowType unchanged.
        for (int i=0; i<ARROW_TYPE_NAMES.length; i++) {
            if (ARROW_TYPE_NAMES[i].equalsIgnoreCase(itemName)) {
                arrowType = i;
                return;
            }
        }
        throw new IllegalArgumentException("Invalid arrow type name: "+itemName);
    }

    public DPoint3[] getReactionArrow(){
        return getArrowPoints();
    }

    public void setReactionArrow(DPoint3[] pnts){
        // Only stores the points. Structures are not reclassified until rebuildStructures is
        // called.
        setArrowPoints(pnts);
    }

    public void setReactionArrow(){
        setReactionArrow0();
    }

    /**
     * Recomputes the arrow and fixes the array arrowPoints at its position.
     */
    public void recalcReactionArrow(){
        // Bumping grinvCC forces computeArrowPositions before the arrow is read, so the fixed
        // arrow comes from a fresh calculation.
        grinvCC++;
        setReactionArrow0();
    }

    /**
     * Regroups the reactants, products and agents according to the
     * current reaction arrow.
     */
    public void rebuildStructures() {
        regroupStructures();
    }

    /**
     * Sets the specified arrow points and arrow type, then regroups the
     * reactants, products and agents according to the new arrow.
     */
    public void rebuildStructures(DPoint3[] arrowPoints,int arrowType) {
        setArrowAndRebuild(arrowPoints,arrowType);
    }

    private Molecule findStructureWith(Object what,int which) {
        // Searches one group from its last structure to its first and returns the first whose
        // contains accepts what.
        if (what == null) return null;
        for (int i=getStructureCount(which)-1;i>=0;i--) {
            Molecule m = getStructure(which,i);
            if (m.contains(what)) return m;
        }
        return null;
    }

    private Molecule findStructure(Object what) {
        // Groups are tried in index order: reactants, products, then agents.
        if (what == null || structures == null) return null;
        for (int i = 0; i < structures.length; i++) {
            Molecule m = findStructureWith(what,i);
            if (m != null) return m;
        }
        return null;
    }

    private Molecule findNodeStructureIn(CNode n,int in) {
        // Looks for the node itself, then for each ligand from last to first. This lets a node
        // that is not yet in any structure be placed with a bonded neighbour.
        if (n == null) return null;
        Molecule m = findStructureWith(n,in);
        if (m != null) return m;
        for (int i=n.getEdgeCount()-1;i>=0;i--) {
            if ((m = findStructureWith(n.getLigand(i),in)) != null)
                return m;
        }
        return null;
    }

    private Molecule findNodeStructure(CNode n) {
        if (n == null || structures == null) return null;
        for (int i = 0; i < structures.length; i++) {
            Molecule m = findNodeStructureIn(n,i);
            if (m != null) return m;
        }
        return null;
    }

    private Molecule findGraphStructureIn(CGraph g,int in) {
        if (g == null) return null;
        // Returns the structure found through the first node of g, in node order, that leads to
        // one in the group.
        for (int i=0; i<g.getNodeCount(); i++) {
            Molecule m = findNodeStructureIn(g.getNode(i),in);
            if (m != null) return m;
        }
        return null;
    }

    private Molecule findGraphStructure(CGraph g) {
        if (g == null || structures == null) return null;
        for (int i = 0; i < structures.length; i++) {
            Molecule m = findGraphStructureIn(g,i);
            if (m != null) return m;
        }
        return null;
    }

    private DPoint3 getAverageAtomPosition(int which){
        // Averages every atom of the group, so a structure with more atoms weighs more. Null is
        // returned for a missing or empty group. If the structures hold no atoms, the division by
        // zero gives NaN coordinates.
        if(structures == null) return null;
        Vector vctr = structures[which];
        if (vctr == null || vctr.size() == 0) {
			return null;
		}
        DPoint3 p3 = new DPoint3(0.0,0.0,0.0);
        int natms = 0;
        for (int i = vctr.size()-1;i >= 0; i--) {
            MoleculeGraph bj = (Molecule)(vctr.elementAt(i));
            for (int j=bj.getAtomCount()-1;j>=0;j--) {
                MolAtom atom = bj.getAtom(j);
                p3.x+=atom.getX();
                p3.y+=atom.getY();
                p3.z+=atom.getZ();
                natms++;
            }
        }
        p3.x /= natms;
        p3.y /= natms;
        p3.z /= natms;
        return p3;
    }

    private double getExtent(int which, boolean vertical) {
        // Returns max minus min of one coordinate over all atoms of the group: x when vertical is
        // true, y otherwise. A missing or empty group gives 0.0.
        if(structures == null) return 0.0;
        double min = 0.0, max = 0.0, val;
        Vector vctr = structures[which];
        int cnt = 0;
        if (vctr != null) {
           for (int i=vctr.size()-1; i>=0; i--) {
               MoleculeGraph mol = (Molecule)vctr.elementAt(i);
               for (int j=mol.getAtomCount()-1; j>=0; j--) {
                   MolAtom atom = mol.getAtom(j);
                   val = vertical ? atom.getX() : atom.getY();
                   // The first atom seeds both min and max, so the initial 0.0 values do not widen
                   // the range.
                   if (cnt++ == 0) {
                       min = val; max = val;
                   }
                   if (val > max) max = val;
                   if (val < min) min = val;
               }
            }
        }
        return (max - min);
    }

    private double getExtentX(int which) {
        // getExtentX passes true and so measures atom x values.
        return getExtent(which, true);
    }

    private double getExtentY(int which) {
        return getExtent(which, false);
    }

    private double getDefaultArrowFactor(int which, double sign) {
        // Fallback projections for an empty group: products give 1.0, the product end of the axis.
        // Agents give 1.0 only for sign +1, and 0.0 otherwise, so an empty agent group yields
        // resMax 0 and prodMax 1.
        double defArrowFact = 0.0;
        if (which == PRODUCTS) {
            defArrowFact = 1.0;
        }
        else if (which == AGENTS && sign == 1.0) {
			defArrowFact = 1.0;
		}
        return defArrowFact;
    }

    /**
     * @param pi0 Determines the origin of the orthogonal coordinate system.
     * @param pi1 Determines what is the 'positive direction of x axis.
     * @param which Defines the current structure type
     * @param sign Positive to get the maximal projection in the direction of
     * (pi1-pi0), or negative to get the counter-direction.
     */
    private double getProjectionExtent(DPoint3 pi0, DPoint3 pi1, int which, double sign) {
        if (structures == null) return getDefaultArrowFactor(which, sign);
        Vector vctr = structures[which];
        if (vctr == null || vctr.size() == 0) {
            return getDefaultArrowFactor(which, sign);
        }
        // Dividing the direction by its squared length, not its length, measures projections in
        // units of the pi0-to-pi1 distance: 0 at pi0 and 1 at pi1. Example: with pi0 = (0,0,0) and
        // pi1 = (4,0,0), an atom at x = 6 gives 6*4/16 = 1.5.
        double dx = (pi1.x - pi0.x);
        double dy = (pi1.y - pi0.y);
        double dz = (pi1.z - pi0.z);
        double len2 = dx*dx+dy*dy+dz*dz;
        // Coincident reference points give 0.0, with no atom examined.
        if (len2 == 0.0) return 0.0;
        dx /= len2;
        dy /= len2;
        dz /= len2;
        double ext = 0.0, val;
        int cnt = 0;
        for (int i = vctr.size()-1; i >= 0; i--) {
            MoleculeGraph bj = (Molecule)(vctr.elementAt(i));
            for (int j = bj.getAtomCount()-1; j >= 0; j--) {
                MolAtom atom = bj.getAtom(j);
                val = dx*(atom.getX()-pi0.x)+dy*(atom.getY()-pi0.y)+dz*(atom.getZ()-pi0.z);
                // Multiplying by sign turns the maximum search into a minimum search for sign -1,
                // and the final ext*sign restores the sign. Example: projections 0.2 and 0.8 with
                // sign -1 become -0.2 and -0.8, ext is -0.2, and 0.2 is returned.
                val *= sign;
                // The first atom always seeds ext, so a negative maximum is not hidden by the
                // initial 0.0.
                if (cnt++ == 0 || val > ext) ext = val;
            }
        }
        return ext*sign;
    }

    /**
     * Chooses reactant and product reference points (group averages, or values derived from the
     * other groups), measures each group's reach along that axis, places the arrow ends as
     * fractions of the axis, then refreshes the centers and stamps the result.
     */
    private void computeArrowPositions() {
        // Without agents, start = 0.75*resStart + 0.25*prodStart and end = 0.25*resStart +
        // 0.75*prodStart, so the arrow spans the middle half of the gap. Example: resStart 0.3 and
        // prodStart 0.7 give start 0.4 and end 0.6.
        double shf = 0.75;
        double shb = 0.25;
        double enf = 0.25;
        double enb = 0.75;
        double direc = 1.0;

        DPoint3 reac = getAverageAtomPosition(REACTANTS);
        DPoint3 prod = getAverageAtomPosition(PRODUCTS);
        DPoint3 agents = getAverageAtomPosition(AGENTS);
        if(reac == null && prod == null) {
            // With no groups at all, the default horizontal axis is used. With only agents, the
            // reference points lie 0.7 of the agents' extents to the left and right of their
            // center and 0.7 of their extent below it.
            if (agents == null) {
                reac = new DPoint3(-DEFAULT_ARROW_LENGTH, 0.0, 0.0);
                prod = new DPoint3(DEFAULT_ARROW_LENGTH, 0.0, 0.0);
            } else {
                double width = getExtentX(AGENTS);
                double height = getExtentY(AGENTS);
                reac = new DPoint3(agents.x-0.7*width,agents.y-0.7*height,agents.z);
                prod = new DPoint3(agents.x+0.7*width,agents.y-0.7*height,agents.z);
            }
        } else if (reac == null) {
            double wdth;
            if (agents == null) {
                wdth = getExtentX(PRODUCTS);
            } else {
                wdth = prod.x-agents.x;
            }
            reac = new DPoint3(prod.x-2*wdth,prod.y,prod.z);
        } else if (prod == null) {
            double wdth;
            if(agents == null){
                wdth = getExtentX(REACTANTS);
            } else {
                wdth = agents.x-reac.x;
            }
            prod = new DPoint3(reac.x+2*wdth,reac.y,reac.z);
        }
        // resStart is the reactant atom reaching furthest toward the products (maximum projection)
        // and prodStart the nearest product atom (minimum projection). resMax and prodMax are the
        // minimum and maximum agent projections. Masking leaves each constant unchanged.
        double resStart = getProjectionExtent(reac,prod,TYPE_MASK & REACTANTS,direc);
        double prodStart = getProjectionExtent(reac,prod,TYPE_MASK & PRODUCTS,-direc);
        double resMax = getProjectionExtent(reac,prod,TYPE_MASK & AGENTS,-direc);
        double prodMax = getProjectionExtent(reac,prod,TYPE_MASK & AGENTS,direc);
        // Swaps the two values so that resStart is not greater than prodStart when the groups
        // overlap or are reversed.
        if(prodStart < resStart) {
            double a = resStart;
            double b = prodStart;
            resStart = b; prodStart = a;
        }
        double startRel, endRel;
        if(agents == null){
            // no agents, place the arrow between reactants and products
            startRel = (shf*resStart+shb*prodStart);
            endRel = (enf*resStart+enb*prodStart);
        } else {
            // With agents, the start sits midway between the reactant edge and the near agent
            // edge, and the end midway between the far agent edge and the product edge. Example:
            // resStart 0.2 and resMax 0.4 give startRel 0.3.
            startRel = 0.5*(resStart+resMax);
            endRel = 0.5*(prodMax+prodStart);
        }
        // Converts the relative positions to coordinates along the reac-to-prod segment, where 0
        // is reac and 1 is prod.
        arrowStart.x = reac.x+direc*startRel*(prod.x-reac.x);
        arrowStart.y = reac.y+direc*startRel*(prod.y-reac.y);
        arrowStart.z = reac.z+direc*startRel*(prod.z-reac.z);
        arrowEnd.x = reac.x+direc*endRel*(prod.x-reac.x);
        arrowEnd.y = reac.y+direc*endRel*(prod.y-reac.y);
        arrowEnd.z = reac.z+direc*endRel*(prod.z-reac.z);
        // The centers are rebuilt before the stamp is set, so getCenter and the arrow getters both
        // find valid caches until grinvCC moves again.
        computeCenters();
        arrowStamp = grinvCC;
    }

    private void computeCenters() {
        // One array per group, filled in list order from each structure's calcCenter.
        centers = new DPoint3[3][];
        for (int i=0;i<centers.length;i++) {
            DPoint3[] pnts = new DPoint3[getStructureCount(i)];
            centers[i] = pnts;
            for (int j=0;j<pnts.length;j++) {
                pnts[j] = getStructure(i,j).calcCenter();
            }
        }
    }

    private DPoint3 getArrowStart(){
        // Recomputes when stale and returns a new point, so callers cannot move the cached
        // endpoint.
        if (grinvCC != arrowStamp) {
			computeArrowPositions();
		}
        return new DPoint3(arrowStart);
    }

    private DPoint3 getArrowEnd(){
        if (grinvCC != arrowStamp) {
			computeArrowPositions();
		}
        return new DPoint3(arrowEnd);
    }

    public static double determineArrowDistance(double x, double y, double z, DPoint3[] arrowPoints) {
        // Returns the point's projection on the arrow in arrow lengths: 0 at the start, 1 at the
        // end, negative before the start. Example: for the arrow from (1,0,0) to (3,0,0), x = 4
        // gives 2/4*3 = 1.5. A zero-length arrow gives 0, which classifyPoint treats as a
        // reactant.
        double dx = (arrowPoints[1].x - arrowPoints[0].x);
        double dy = (arrowPoints[1].y - arrowPoints[0].y);
        double dz = (arrowPoints[1].z - arrowPoints[0].z);
        double len2 = dx*dx+dy*dy+dz*dz;
        if (len2 == 0.0) {
			return 0.0;
		}
        return (dx/len2*(x-arrowPoints[0].x) + dy/len2*(y-arrowPoints[0].y)
            + dz/len2*(z-arrowPoints[0].z));
    }

    private static int classifyPoint(double x,double y,double z,DPoint3[] arrowPoints) {
        double d = determineArrowDistance(x,y,z,arrowPoints);
        // A point exactly at the arrow start is a reactant, and one exactly at the end is a
        // product.
        return d <= 0.0 ? REACTANTS : d < 1.0 ? AGENTS : PRODUCTS;
    }

    public int determineType(double x,double y,double z) {
        // Uses the fixed arrow if one is set, otherwise the computed one.
        return classifyPoint(x,y,z,getReactionArrow());
    }

    private int determineTypeOf(Molecule mgi) {
        // Looks up the structure's current group by identity. Only a structure that is not listed
        // is classified by the position of its center.
        if (structures != null) {
            for (int i=0; i<structures.length; i++) {
                Vector vctr = structures[i];
                if (vctr == null) {
					continue;
				}
                for (int j=vctr.size()-1;j>=0;j--) {
                    if(vctr.elementAt(j) == mgi) {
						return i;
					}
                }
            }
        }
        DPoint3 p3 = mgi.calcCenter();
        return determineType(p3.x,p3.y,p3.z);
    }

    private void addMoleculeByArrow(Molecule mol,DPoint3[] arrowPoints) {
        // Classifies by center against the given arrow, not the reaction's current one.
        DPoint3 cent = mol.calcCenter();
        addStructure(mol, classifyPoint(cent.x,cent.y,cent.z,arrowPoints));
    }

    public void addStructure(Molecule mol,int which) {
        addStructure(mol, which, false);
    }

    /**
     * Attaches mol to this reaction and its super graph, creating the group containers on first
     * use. If mol overlaps a structure already in group which, mol's nodes and edges are stripped
     * from the other structures (empty ones are dropped) and mol is fused into the overlapping
     * one. With unique set, that structure is stripped too and mol becomes a separate entry.
     */
    public void addStructure(Molecule mol,int which, boolean unique) {
        mol.superGraph = superGraph;
        mol.parentGraph = this;
        mol.setLocation(getLocation());
        if (structures == null) {
            structures = new Vector[TYPE_COUNT];
        }
        Vector vctr = structures[which];
        if (vctr == null) {
			structures[which] = vctr = new Vector();
		}
        // Only group which is searched, so overlap with a structure in another group does not
        // trigger the stripping below.
        CGraph structureWithMol = findGraphStructureIn(mol,which);
        if(structureWithMol != null){
            if(unique){
                structureWithMol = null;
            }
            // remove duplicating child mols
            for(int i = 0; i < structures.length; ++i){
                Vector structs = structures[i];
                if(structs == null){
                    continue;
                }
                // Iterates backwards so that removeElementAt does not shift entries not yet
                // visited.
                for(int j = structs.size()-1; j>=0; --j){
                    CGraph cg = (CGraph)structs.elementAt(j);
                    if(cg == structureWithMol){
                        continue;
                    }
                    for(int k = mol.getEdgeCount()-1; k>=0;--k){
                        cg.removeEdge(mol.getEdge(k),0);
                    }
                    for(int k = mol.getNodeCount()-1; k>=0; --k){
                        cg.removeNode(mol.getNode(k),0);
                    }
                    if(cg.isEmpty()){
                        structs.removeElementAt(j);
                    }
                }
            }
        }
        if(structureWithMol == null){
            // For a new separate entry, each node and edge is parented to mol and given its index
            // within mol.
            for (int j=mol.getNodeCount()-1;j>=0;j--) {
                CNode n = mol.getNode(j);
                n.parent = mol;
                n.state = j;
            }
            for (int j=mol.getEdgeCount()-1;j>=0;j--) {
                CEdge e = mol.getEdge(j);
                e.setParent(mol);
                e.setIndex(j);
            }
            vctr.addElement(mol);
        }
        else{
            // fuse the mol into the structureWithMol
            structureWithMol.fuse(mol);
        }
        // Registers mol's S-groups with the reaction and drops the cached connection table,
        // because the set of nodes changed.
        addSgroupsOf(mol);
        resetCtab();
    }

    public Molecule removeStructure(int type,int i) {
        Molecule removed = getStructure(type,i);
        // Takes the structure out of its group before the per-atom removeNode calls.
        structures[type & TYPE_MASK].removeElementAt(i);
        removed.parentGraph = null;
        for (int j=removed.getAtomCount()-1;j>=0;j--) {
            removeNode(removed.getAtom(j));
        }
        return removed;
    }

    public void clearForImport(String fmt) {
        // Empties every group but keeps the vectors, then resets the arrow, caches, stamps, fixed
        // arrow and type to their initial values, so the next arrow read recomputes.
        super.clearForImport(fmt);
        if (structures != null) {
            for (int i=0;i<structures.length;i++) {
                if (structures[i] != null){
                    structures[i].removeAllElements();
                }
            }
        }
        arrowStart.x = 0.0;
        arrowStart.y = 0.0;
        arrowStart.z = 0.0;
        arrowEnd.x = 0.0;
        arrowEnd.y = 0.0;
        arrowEnd.z = 0.0;
        centers = null;
        arrowStamp = -1;
        incompleteStamp = -1;
        arrowPoints = null;
        arrowType = 0;
    }

    /**
     * Sets the specified dimension of all contained structures.
     */
    @Override
	public void setDim(int dimension) {
        // The low two bits of flags hold the dimension; the given value is masked to 0 through 3.
        flags = (flags & ~3) | (dimension & 3);
        for (int i=0;i<TYPE_COUNT;i++) {
            for (int j=0;j<getStructureCount(i);j++) {
                getStructure(i,j).setDim(dimension);
            }
        }
    }

    /**
     * Sets the specified absolute stereo property of all contained structures.
     * Consequently, the <code>setAbsStereo</code> method of super class has also been called.
     */
    @Override
	public void setAbsStereo(boolean doAbsStereo) {
        super.setAbsStereo(doAbsStereo);
        for (int i=0;i<TYPE_COUNT;i++) {
            for (int j=0;j<getStructureCount(i);j++) {
                getStructure(i,j).setAbsStereo(doAbsStereo);
            }
        }
    }

    public Vector getNodeVector() {
        // Node and edge access goes through getGraphUnion. Its union is filled by
        // fillSelectionMolecule in group and list order, the same order the offset loops in
        // setNode, indexOf and removeNode(int,int) follow.
        return getGraphUnion().getNodeVector();
    }

    public Vector getEdgeVector() {
        return getGraphUnion().getEdgeVector();
    }

    public int getNodeCount() {
        return getGraphUnion().getNodeCount();
    }

    public CNode getNode(int i) {
        return getGraphUnion().getNode(i);
    }

    public void setNode(int i, CNode n) {
        // Maps a global index to a structure by subtracting node counts in reactant, product,
        // agent order. Example: reactants with 5 and 3 nodes and i = 6 give local index 1 in the
        // second reactant. An index past the end throws.
        int off = 0;
        for (int j=0;j<TYPE_COUNT;j++) {
            int cnt = getStructureCount(j);
            for (int k=0;k<cnt;k++) {
                CGraph mgk = getStructure(j,k);
                int nodecnt = mgk.getNodeCount();
                if (i-off<nodecnt) {
                    mgk.setNode(i-off,n);
                    return;
                }
                off+=nodecnt;
            }
        }
        throw new ArrayIndexOutOfBoundsException("Invalid node index "+i);
    }

    public int[][] getCtab() {
        // Each table is produced from a freshly obtained union.
        return getGraphUnion().getCtab();
    }

    public int[][] getBtab() {
        return getGraphUnion().getBtab();
    }

    public int[][] createCHtab() {
        return getGraphUnion().createCHtab();
    }

    public int[][] createBHtab() {
        return getGraphUnion().createBHtab();
    }

    public int getGrinv(int[] dest) {
        return getGraphUnion().getGrinv(dest);
    }

    protected int[] getGrinv() {
        return getGraphUnion().getGrinv();
    }

    public boolean contains(Object o) {
        // True as soon as any structure in any group contains o.
        for (int i=0;i<TYPE_COUNT;i++) {
            int cnt = getStructureCount(i);
            for (int j=0;j<cnt;j++) {
                if (getStructure(i,j).contains(o)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasAtomSet() {
        for (int i=0;i<TYPE_COUNT;i++) {
            for (int j=0;j<getStructureCount(i);j++) {
                if (getStructure(i,j).hasAtomSet()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasBondSet() {
        for (int i=0;i<TYPE_COUNT;i++) {
            for (int j=0;j<getStructureCount(i);j++) {
                if (getStructure(i,j).hasBondSet()) {
                    return true;
                }
            }
        }
        return false;
    }

    public int indexOf(CNode n) {
        // Finds the node's parent structure by identity and adds the node counts of the structures
        // before it. The result is -1 if that parent is not listed here or the node is not found
        // in it.
        int off = 0;
        CGraph parent = n.getParent();
        for (int j=0;j<TYPE_COUNT;j++) {
            int cnt = getStructureCount(j);
            for (int k=0;k<cnt;k++) {
                CGraph mgk = getStructure(j,k);
                if (mgk == parent) {
                    int idx = mgk.indexOf(n);
                    return idx >= 0 ? off+idx : -1;
                }
                off += mgk.getNodeCount();
            }
        }
        return -1;
    }

    public int indexOf(CEdge e) {
        int off = 0;
        CGraph parent = e.getParent();
        for (int j=0;j<TYPE_COUNT;j++) {
            for (int k=0;k<getStructureCount(j);k++) {
                CGraph mgk = getStructure(j,k);
                if (mgk == parent) {
                    int idx = mgk.indexOf(e);
                    return idx >= 0 ? off+idx : -1;
                }
                off += mgk.getEdgeCount();
            }
        }
        return -1;
    }

    public void add(CNode n) {
        // The node joins the structure holding it or one of its ligands. Otherwise a new Molecule
        // is created and placed by the atom's position against the current arrow; this path needs
        // n to be a MolAtom.
        Molecule mol = findNodeStructure(n);
        if (mol == null) {
            mol = new Molecule(this);
            MolAtom atom = (MolAtom) n;
            addStructure(mol, determineType(atom.getX(),atom.getY(),atom.getZ()));
        }
        mol.add(n);
    }

    public int getEdgeCount() {
        return getGraphUnion().getEdgeCount();
    }

    public CEdge getEdge(int i) {
        return getGraphUnion().getEdge(i);
    }

    public void setEdge(int i, CEdge e) {
        // Same offset walk as setNode, using edge counts.
        int off = 0;
        for (int j=0;j<TYPE_COUNT;j++) {
            int cnt = getStructureCount(j);
            for (int k=0;k<cnt;k++) {
                CGraph mgk = getStructure(j,k);
                int edgecnt = mgk.getEdgeCount();
                if (i-off<edgecnt) {
                    mgk.setEdge(i-off,e);
                    return;
                }
                off+=edgecnt;
            }
        }
        throw new ArrayIndexOutOfBoundsException("Invalid edge index "+i);
    }

    public void add(CEdge e) {
        // Locates the structures of both endpoints. If they differ, the second is fused into the
        // first, the edge is added, and the second is removed from every group. If only one is
        // found, the edge goes there; if neither is, the edge is not added.
        MolAtom a1 = (MolAtom) e.getNode1();
        MolAtom a2 = (MolAtom) e.getNode2();
        Molecule m1 = findStructure(a1);
        CGraph m2 = findStructure(a2);
        if (m1 != null && m2 != null && m1 != m2) {
            // the edge joins two structures: fuse them into the first one
            m1.fuse0(m2);
            m1.add(e);
            if (structures != null) {
                for (int i = 0; i < structures.length; i++) {
                    if (structures[i] != null) {
                        structures[i].removeElement(m2);
                    }
                }
            }
        } else {
            CGraph m = m1 != null ? m1 : m2;
            if (m != null) {
                m.add(e);
            }
        }
    }

    /**
     * Gets the union of reactant, product and agent structures.
     */
    public MoleculeGraph getGraphUnion(){
        return getGraphUnionAsSelection();
    }

    protected void fillSelectionMolecule(SelectionMolecule sel) {
        // Appends every structure in group and list order, which defines the index order of the
        // union.
        for (int i=0;i<TYPE_COUNT;i++) {
            for (int j=0;j<getStructureCount(i);j++){
                getStructure(i,j).fillSelectionMolecule(sel);
            }
        }
    }
    
    /**
     * Stream layout: version byte 1; three structure counts, each followed by that many objects;
     * arrow start and end as six doubles; arrowStamp; a flag byte, followed by the fixed arrow's
     * six doubles when set; the incomplete byte; incompleteStamp; arrowType. readObject reads in
     * this order.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // The version byte is 1; readObject rejects anything greater.
        oos.writeByte(1);
        // Each group writes its count followed by its objects. A null group writes 0, and a null
        // array writes three zeros, so the reader always finds three counts.
        if (structures!=null) for (int i=0;i<TYPE_COUNT;i++) {
            if (structures[i] != null) {
                oos.writeInt(structures[i].size());
                for (int j=0; j<structures[i].size(); j++) {
                    oos.writeObject(structures[i].elementAt(j));
                }
            }
            else {
				oos.writeInt(0);//zero structure count
			}
        } else {
            oos.writeInt(0);
            oos.writeInt(0);
            oos.writeInt(0);
        }
        oos.writeDouble(arrowStart.x);
        oos.writeDouble(arrowStart.y);
        oos.writeDouble(arrowStart.z);
        oos.writeDouble(arrowEnd.x);
        oos.writeDouble(arrowEnd.y);
        oos.writeDouble(arrowEnd.z);
        oos.writeLong(arrowStamp);
        // Flag byte 1 is followed by the fixed arrow's six doubles; flag byte 0 stands alone.
        if (arrowPoints != null) {
            oos.writeByte(1);
            for (int i=0;i<2;i++) {
                oos.writeDouble(arrowPoints[i].x);
                oos.writeDouble(arrowPoints[i].y);
                oos.writeDouble(arrowPoints[i].z);
            }
        } else {
            oos.writeByte(0);
        }
        oos.writeByte(incomplete?1:0);
        oos.writeLong(incompleteStamp);
        oos.writeInt(arrowType);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        // A version 0 stream ends after the fixed arrow, while version 1 also carries the
        // incomplete flag, its stamp and the arrow type.
        int version = ois.readByte();
        if (version>1) {
			throw new IOException("Cannot deserialize reaction with future version (" + version + ")");
		}
        // A zero count leaves the group null; the array is created at the first non-empty group.
        for (int i=0;i<TYPE_COUNT;i++) {
            int cnt = ois.readInt();
            if (cnt!=0) {
                if (structures == null) structures = new Vector[TYPE_COUNT];
                structures[i] = new Vector();
                for (int j=0; j<cnt; j++) {
                    structures[i].addElement(ois.readObject());
                }
            }
        }
        double x = ois.readDouble();
        double y = ois.readDouble();
        double z = ois.readDouble();
        // New points are assigned because Java deserialization does not run the field initializers
        // of a serializable class, so these fields start out null.
        arrowStart = new DPoint3(x,y,z);
        x = ois.readDouble();
        y = ois.readDouble();
        z = ois.readDouble();
        arrowEnd = new DPoint3(x,y,z);
        arrowStamp = ois.readLong();
        byte hasNewArrowCoords = ois.readByte();
        // Only bit 0 of the flag byte is tested.
        if ((hasNewArrowCoords & 1)==1) {
            arrowPoints = new DPoint3[2];
            for (int i=0; i<2; i++) {
                x = ois.readDouble();
                y = ois.readDouble();
                z = ois.readDouble();
                arrowPoints[i] = new DPoint3(x,y,z);
            }
        }
        if (version>0) {
            incomplete = (ois.readByte()&1)!=0;
            incompleteStamp = ois.readLong();
            arrowType = ois.readInt();
        }
    }

    public void implicitizeHydrogens(int mode){
        // Processes reactants, then products, then agents.
        for (int i=0, n=getReactantCount(); i<n; i++) {
            getReactant(i).implicitizeHydrogens(mode);
        }
        for (int i=0, n=getProductCount(); i<n; i++) {
            getProduct(i).implicitizeHydrogens(mode);
        }
        for (int i=0, n=getAgentCount(); i<n; i++) {
            getAgent(i).implicitizeHydrogens(mode);
        }
    }

    public boolean isIncompleteReaction(){
        // Tallies atoms as products minus reactants, ignoring agents. The result is true when any
        // tally is non-zero and false when every tally balances, and it is cached until grinvCC
        // changes.
        if(grinvCC != incompleteStamp){
            RgMolecule parent = getParent() instanceof RgMolecule ? (RgMolecule)getParent() : null;
            // Tally layout: [0] atom total, [1] charge sum, [2] implicit hydrogens, and [atno+2]
            // per atomic number. With 130 slots, atomic numbers up to 127 fit.
            int[] atomCount = new int[130];
            for(int i = 0; i <= 1; ++i){
                // reactants are counted negatively, products positively
                int sign = 2*i-1;
                for(int j = 0, n = getStructureCount(i); j < n; ++j){
                    accumulateAtomCounts(getStructure(i,j),parent,atomCount,sign);
                }
            }
            incomplete = true;
            // Only when the atom totals differ are the implicit hydrogens folded into the total
            // and into slot 3, the slot for atomic number 1. Slot 2 is then cleared, so a hydrogen
            // difference alone does not count. Example: reactant C with 4 implicit hydrogens
            // against product C with 3 leaves [2] = -1 and [0] = 0, so the sides balance.
            if(atomCount[0] != 0){
                atomCount[0] += atomCount[2];
                atomCount[3] += atomCount[2];
            }
            atomCount[2] = 0;
            for(int i = 0; i < atomCount.length; ++i){
                if(atomCount[i] != 0){
                    incomplete = false;
                    break;
                }
            }
            incompleteStamp = grinvCC;
        }
        return !incomplete;
    }
    private void accumulateAtomCounts(Molecule mol,RgMolecule parent, int[] atomCount,int sign){
        // For an atom with number 115, the parent's R-group is looked up. If found, the atoms of
        // its first member (index 0) are counted through recursion; otherwise the atom counts once
        // in slot 117, the slot atno+2 would give. Numbers 111, 0 or less, and 128 or more are
        // skipped.
        for(int i = mol.getAtomCount()-1; i >= 0; --i){
            MolAtom a = mol.getAtom(i);
            int atno = a.getAtno();
            if(atno == 115){
                int rgidx = parent != null ? parent.findRgroupIndex(a.getRgroup()) : -1;
                if(rgidx >= 0){
                    accumulateAtomCounts(parent.getRgroupMember(rgidx,0),parent, atomCount,sign);
                }
                else{
                    atomCount[0] += sign;
                    atomCount[117] += sign;
                }
            }
            else if(atno == 111 || atno <= 0 || atno >= atomCount.length-2){
                continue;
            }
            else{
                atomCount[0] += sign;
                atomCount[1] += a.getCharge()*sign;
                atomCount[2] += a.getImplicitHcount()*sign;
                atomCount[atno+2] += sign;
            }
        }
    }
    public Molecule simplifyIncompleteReactionToMolecule(){
        // Counts the structures over all groups and returns the only one if there is exactly one;
        // otherwise it returns this reaction. Example: a reaction holding a single product returns
        // that product.
        Molecule reactionMol = null;
        int cnt = 0;
        for(int i = 0; i < TYPE_COUNT; ++i){
            int sc = getStructureCount(i);
            if(sc == 1){
                reactionMol = getStructure(i,0);
            }
            cnt += sc;
        }
        return cnt == 1 ? reactionMol : this;
    }

    public void removeNode(CNode n,int updateMode) {
        if(structures == null) return;
        for (int i = 0; i < structures.length; i++) {
            Vector vctr = structures[i];
            if (vctr == null) {
				continue;
			}
            // Every structure is asked to remove the node, going backwards so that dropping an
            // emptied structure does not skip one.
            for (int j=vctr.size()-1;j>=0;j--) {
                CGraph bj = (CGraph)vctr.elementAt(j);
                bj.removeNode(n, updateMode);
                if (bj.isEmpty()) {
					vctr.removeElementAt(j);
				}
                resetCtab();
            }
        }
    }

    public void removeNode(int i,int updateMode) {
        // Uses the global index walk of setNode; a structure emptied by the removal is dropped
        // from its group.
        int off = 0;
        for (int j=0;j<TYPE_COUNT;j++) {
            int cnt = getStructureCount(j);
            for (int k=0;k<cnt;k++) {
                Molecule mgk = getStructure(j,k);
                int nodecnt = mgk.getNodeCount();
                if (i-off<nodecnt) {
                    mgk.removeNode(i-off,updateMode);
                    if (mgk.isEmpty()) {
                        structures[j].removeElementAt(k);
                    }
                    resetCtab();
                    return;
                }
                off+=nodecnt;
            }
        }
        throw new ArrayIndexOutOfBoundsException("Invalid node index "+i);
    }

    protected void removeEdge(CEdge e,int updateMode) {
        // Removes the edge from every structure; unlike node removal, no structure is dropped.
        if(structures == null) return;
        for (int i = 0; i < structures.length; i++) {
            Vector vctr = structures[i];
            if (vctr == null) {
				continue;
			}
            for (int j=0;j<vctr.size();j++) {
                ((CGraph)vctr.elementAt(j)).removeEdge(e, updateMode);
                resetCtab();
            }
        }
    }

    protected void removeEdge(int i,int updateMode ) {
        // Uses the global edge index walk of setEdge.
        int off = 0;
        for (int j=0;j<TYPE_COUNT;j++) {
            int cnt = getStructureCount(j);
            for (int k=0;k<cnt;k++) {
                Molecule mgk = getStructure(j,k);
                int edgecnt = mgk.getEdgeCount();
                if (i-off<edgecnt) {
                    mgk.removeEdge(i-off,updateMode);
                    resetCtab();
                    return;
                }
                off+=edgecnt;
            }
        }
        throw new ArrayIndexOutOfBoundsException("Invalid edge index "+i);
    }

    public void removeAllEdges() {
        if(structures == null) return;
        for (int i = 0; i < structures.length; i++) {
            Vector vctr = structures[i];
            if (vctr == null) {
				continue;
			}
            for (int j=0;j<vctr.size();j++) {
                ((CGraph)vctr.elementAt(j)).removeAllEdges();
            }
        }
    }

    public void removeAll() {
        // After the superclass clears its state, each structure is cleared and each group vector
        // emptied, but kept.
        super.removeAll();
        if(structures == null) return;
        for (int i = 0; i < structures.length; i++) {
            Vector vctr = structures[i];
            if (vctr == null) {
				continue;
			}
            for (int j=0;j<vctr.size();j++) {
                ((CGraph)vctr.elementAt(j)).removeAll();
            }
            vctr.removeAllElements();
        }
    }

    /**
     * addStructure parents nodes to their structure molecule, not to this reaction.
     */
    protected boolean isRealNodeParent() { return false; }

    public void regenEdges() {
        if(structures == null) return;
        for (int i = 0; i < structures.length; i++) {
            Vector vctr = structures[i];
            if (vctr == null) {
				continue;
			}
            for (int j=0;j<vctr.size();j++) {
                ((CGraph)vctr.elementAt(j)).regenEdges();
            }
        }
    }

    public void sortEdgesAccordingTo(CEdge[] edges) {
        if(structures == null) return;
        for (int i = 0; i < structures.length; i++) {
            Vector vctr = structures[i];
            if (vctr == null) {
				continue;
			}
            for (int j=0;j<vctr.size();j++) {
                ((CGraph)vctr.elementAt(j)).sortEdgesAccordingTo(edges);
            }
        }
    }

    @Override
	public void setLocation(DPoint3 p) {
        // The location is passed on to every structure.
        super.setLocation(p);
        if(structures == null) return;
        for (int i = 0; i < structures.length; i++) {
            Vector vctr = structures[i];
            if (vctr == null) {
				continue;
			}
            for (int j=0;j<vctr.size();j++) {
                ((Molecule)vctr.elementAt(j)).setLocation(p);
            }
        }
    }
    
    public void mergeNodes(CNode n1, CNode n2) {
        // Merges the two nodes in the structure holding n1, or else the one holding n2. When the
        // nodes differ, n2 is removed and n1's connected fragment is extracted into its original
        // group. Bonds touching the new fragment are then restored from a snapshot, and the group
        // is re-sorted.
        Molecule mgi = findStructure(n1);
        if(mgi==null){
            mgi = findStructure(n2);
        }
        mgi.mergeNodes(n1, n2);
        if(n1 != n2){
            removeNode(n2);
            // The group is read before extraction, because extractFragmentTo moves the fragment
            // into a new structure.
            int molType = determineTypeOf(mgi);
                        
            // Snapshot of all bonds, taken before extractFragmentTo removes nodes and edges.
            SelectionMolecule sel = new SelectionMolecule();
            fillSelectionMolecule(sel);
            extractFragmentTo(n1, molType);
            CGraph newMolecule = findStructure(n1);
            // restore the bonds of the extracted fragment
            for(int i = 0; i < sel.getBondCount(); ++i){
                MolBond b = sel.getBond(i);
                MolAtom b1 = b.getAtom1();
                MolAtom b2 = b.getAtom2();
                // Restores a bond when at least one of its atoms is in the new fragment and the
                // bond is not already present.
                if(newMolecule.contains(b1) || newMolecule.contains(b2)){
                    if(!newMolecule.contains(b)){
                        newMolecule.add(b);
                    }
                }
                
            }
            // restore the order by arrow distance
            sortStructuresByArrowDistance(molType);
        }
    }

    public void fuse(CGraph g) {
        // Flattens g to its union first, so fuse0 receives a single graph.
        fuse0(((MoleculeGraph) g).getGraphUnion());
    }

    protected void fuse0(CGraph g) {
        // An empty graph changes nothing. If none of g's nodes or their ligands is in a structure,
        // g becomes a new Molecule placed by its center. Otherwise g is fused into that structure,
        // whose fragment containing node 0 is then re-extracted into its group. The affected group
        // is re-sorted in both cases.
        if (g.isEmpty()) {
			return;
		}
        if (g instanceof MoleculeGraph) {
			updateDim((MoleculeGraph) g);
		}
        int where = -1;
        Molecule whereTheNodeComes = findGraphStructure(g);
        if(whereTheNodeComes == null){
            Molecule mgi = new Molecule(this);
            DPoint3 p3 = ((MoleculeGraph) g).calcCenter();
            where = determineType(p3.x,p3.y,p3.z);
            mgi.fuse0(g);
            if (structures == null) {
				structures = new Vector[TYPE_COUNT];
			}
            Vector vctr = structures[where];
            if (vctr == null) {
				structures[where] = vctr = new Vector();
			}
            vctr.addElement(mgi);
            // The bump marks the computed arrow and the centers stale, because a structure was
            // added directly.
            grinvCC++;
        }
        else{
            whereTheNodeComes.fuse0(g);
            where = determineTypeOf(whereTheNodeComes);
            extractFragmentTo(whereTheNodeComes.getNode(0), where);
        }
        sortStructuresByArrowDistance(where);
        if(g instanceof Molecule){
            addSgroupsOf((Molecule)g);
        }
    }

    public void setSgroupParent(MolAtom atom, Sgroup parent, boolean checkMembership) {
        // Throws when no group holds the atom; otherwise the call is passed to the owning
        // structure.
        Molecule molecule = findStructure(atom);
        if (molecule == null)
            throw new IllegalArgumentException("Neither reactants, nor products or agents contain atom "+atom);
        molecule.setSgroupParent(atom, parent, checkMembership);
    }
    
    public void clonecopy(CGraph clone) {
        // Deep copy for a reaction target: each structure is cloned with cloneMolecule and
        // parented to g, and S-groups are re-created per structure pair. The arrow, stamps, fixed
        // arrow and type are copied, while the centers are left for g to rebuild.
        if (clone instanceof RxnMolecule) {
            RxnMolecule g = (RxnMolecule)clone;
            // The S-groups are skipped and cleared here, because addSgroupClones adds them back
            // for each original and cloned molecule pair.
            super.clonecopyWithoutSgroups(g);
            g.removeAllSgroups();
            g.arrowStart = new DPoint3(arrowStart);
            g.arrowEnd = new DPoint3(arrowEnd);
            g.arrowStamp = arrowStamp;
            g.incompleteStamp = incompleteStamp;
            g.centers = null;
            if (arrowPoints==null) {
                g.arrowPoints = null;
            } else {
                g.arrowPoints = new DPoint3[2];
                g.arrowPoints[0] = new DPoint3(arrowPoints[0]);
                g.arrowPoints[1] = new DPoint3(arrowPoints[1]);
            }
            g.arrowType = arrowType;
            if (structures==null) {
                g.structures = null;
            } else {
                // The clone always gets its own structures array.
                g.structures = new Vector[TYPE_COUNT];
                for (int j=0;j<structures.length;j++) {
                    Vector vctr = structures[j];
                    if (vctr==null) {
                        g.structures[j] = null;
                        continue;
                    }
                    Vector vctr2 = g.structures[j];
                    if (vctr2==null) {
						g.structures[j] = vctr2 = new Vector();
					} else {
						vctr2.removeAllElements();
					}
                    for (int i=0;i<vctr.size();i++) {
                        Molecule mgi = (Molecule)(vctr.elementAt(i));
                        Molecule mgi2 = mgi.cloneMolecule();
                        mgi2.superGraph = g.superGraph;
                        mgi2.parentGraph = g;
                        vctr2.addElement(mgi2);
                        g.addSgroupClones(this, mgi, mgi2);
                    }
                }
            }
        } else {
            super.clonecopy(clone);
        }
    }

    public void clonelesscopy(CGraph clone) {
        // Copies into new instances from newInstance and clonelesscopy. The fixed arrow array is
        // shared with the copy, so setReactionArrow0 on either one changes both.
        super.clonelesscopy(clone);
        if (clone instanceof RxnMolecule) {
            RxnMolecule g = (RxnMolecule)clone;
            g.arrowStart = new DPoint3(arrowStart);
            g.arrowEnd = new DPoint3(arrowEnd);
            g.arrowStamp = arrowStamp;
            g.incompleteStamp = incompleteStamp;
            g.centers = null;
            g.arrowPoints = arrowPoints;
            g.arrowType = arrowType;
            if (structures==null) {
                g.structures = null;
            } else {
                // An existing structures array on g is reused, and each of its groups is refilled
                // or set to null.
                if (g.structures == null) {
					g.structures = new Vector[TYPE_COUNT];
				}
                for (int j=0;j<structures.length;j++) {
                    Vector vctr = structures[j];
                    if (vctr==null) {
                        g.structures[j] = null;
                        continue;
                    }
                    Vector vctr2 = g.structures[j];
                    if (vctr2==null) {
						g.structures[j] = vctr2 = new Vector();
					} else {
						vctr2.removeAllElements();
					}
                    for (int i=0;i<vctr.size();i++) {
                        CGraph mgi = (CGraph)(vctr.elementAt(i));
                        CGraph mgi2 = mgi.newInstance();
                        mgi.clonelesscopy(mgi2);
                        mgi2.superGraph = g.superGraph;
                        mgi2.parentGraph = g;
                        vctr2.addElement(mgi2);
                    }
                }
            }
        }
    }

    public Molecule cloneMolecule() {
        // A fresh reaction filled by the deep clonecopy.
        RxnMolecule g = new RxnMolecule();
        clonecopy(g);
        return g;
    }

    public CGraph newInstance() {
        RxnMolecule g = new RxnMolecule();
        makeItSimilar(g);
        return g;
    }

    @Override
	protected void makeItSimilar(CGraph g) {
        super.makeItSimilar(g);
        // Gives the new instance a fixed arrow equal to this reaction's current arrow.
        if (g instanceof RxnMolecule) {
            ((RxnMolecule)g).setReactionArrow(getReactionArrow());
        }
    }
    
    private boolean extractFragmentTo(CNode n, int molType){
        // Snapshots the union, collects the connected fragment that contains n, removes its nodes
        // and edges from the current structures, moves its S-groups and adds it as a new structure
        // of molType. Returns false, changing nothing, when n is not in the union.
        boolean wasModded = false;
		SelectionMolecule sel = new SelectionMolecule();
        fillSelectionMolecule(sel);
        int index = sel.indexOf(n);
        if(index>=0){
            Molecule frag = new Molecule(this);
            frag.setDim(getDim());
			sel.findFrag(index,frag);
            for(int i = frag.getNodeCount()-1; i>=0; --i){
                removeNode(frag.getNode(i),0);
            }
            for(int i = frag.getEdgeCount()-1; i>=0; --i){
                removeEdge(frag.getEdge(i),0);
            }
            reparentSgroups(frag);
            addStructure(frag,molType);
            wasModded = true;
        }        
        return wasModded;
        
        
    }

    private void splitStructure(int element,int molType) {
        // Only a structure with more than one fragment is replaced, by each of its fragments in
        // the same group, and that group is then re-sorted.
        if(structures == null || structures[molType] == null) return;
        CGraph g = (CGraph)(structures[molType].elementAt(element));
        if (g.getFragCount()>1) {
            removeStructure(molType,element);
            CGraph[] frags = g.findFrags(g.getClass());
            for (int i=0; i<frags.length; i++) {
                addStructure((Molecule) frags[i],molType);
            }
            sortStructuresByArrowDistance(molType);
        }
    }

    private void sortStructuresByArrowDistance(int which) {
        // Fixes the arrow if it is not fixed yet, then orders the group by ascending projection of
        // the structure centers.
        if (structures == null || structures[which] == null) return;

        if (arrowPoints == null) {
            arrowPoints = getArrowPoints();
        }

        Vector vector = structures[which];
        double[] dist = new double[vector.size()];
        for (int i=0;i<dist.length;i++) {
            Molecule bi = (Molecule)(vector.elementAt(i));
            DPoint3 cc = bi.calcCenter();
            dist[i] = determineArrowDistance(cc.x,cc.y,cc.z,arrowPoints);
        }
        sortByDistance(vector,dist);
    }

    /**
     * the distance array is positive if <b>after</b> the first point,
     * negative if <b>before</b> the first point of the specified arrowPoints;
     */
    private static void sortByDistance(Vector vector,double[] dist) {
        // Insertion sort that keeps vector and dist permuted together. It is stable, because the
        // scan stops at the first earlier distance not greater than x. Example: [0.5, 0.2, 0.5]
        // becomes [0.2, 0.5, 0.5] with the two 0.5 entries in their original order.
        int size = vector.size();
        for (int j=1;j<size;j++) {
            Object obj = vector.elementAt(j);
            double x = dist[j];
            int i0 = 0;
            for (int i=j-1;i>=0;i--) {
                if(x>=dist[i]) {
                    i0 = i+1; break;
                }
            }
            for (int i=j;i>i0;i--) {
                vector.setElementAt(vector.elementAt(i-1),i);
                dist[i] = dist[i-1];
            }
            vector.setElementAt(obj,i0);
            dist[i0] = x;
        }
    }

    public void transform(CTransform3D fi, boolean doTransformSubStructures) {
        // Transforms the reaction's own data, then every structure, then the arrow.
        super.transform(fi, doTransformSubStructures);
        for (int i=0;i<TYPE_COUNT;i++) {
            for (int j=0;j<getStructureCount(i);j++) {
                getStructure(i,j).transform(fi, doTransformSubStructures);
            }
        }
        transformReactionArrow(fi);
    }

    protected void transformReactionArrow(CTransform3D fi) {
        // The computed and fixed arrows are transformed in place and arrowStamp is left alone, so
        // the transformed computed arrow stays current; only the centers are dropped.
        fi.transform(arrowStart);
        fi.transform(arrowEnd);
        centers = null;
        if (arrowPoints!=null) {
            for (int i=0;i<arrowPoints.length;i++) {
                if (arrowPoints[i]!=null) {
                    fi.transform(arrowPoints[i]);
                }
            }
        }
    }

    /**
     * @param mol The mol whose fragments are added
     */
    private void addMoleculeFragments(Molecule mol, DPoint3[] arrowPoints) {
        // Each connected fragment is classified by its center against the given arrow.
        // setArrowAndRebuild then fixes that arrow and regroups everything.
        CGraph[] frags = mol.findFrags(mol.getClass());
        for (int i=0; i<frags.length; i++) {
            addMoleculeByArrow((Molecule)(frags[i]),arrowPoints);
        }
        setArrowAndRebuild(arrowPoints,arrowType);
    }

    /**
     * Adds the fragments of a molecule using the current reaction arrow.
     */
    private void addMoleculeFragmentsWithArrow(Molecule mol) {
        // Uses the reaction's current arrow, fixed or computed.
        addMoleculeFragments(mol,getReactionArrow());
    }

    /**
     * Creates a reaction from the specified molecule with arrow.
     */
    public static RxnMolecule createReaction(Molecule mol, DPoint3[] arrowPoints, int arrowType) {
        // The arrow is fixed before the fragments are added, so getReactionArrow already returns
        // the given points during construction.
        RxnMolecule rxn = new RxnMolecule();
        rxn.setArrowPoints(arrowPoints);
        rxn.setReactionArrowType(arrowType);
        rxn.addMoleculeFragments(mol,arrowPoints);
        return rxn;
    }

} // RxnMolecule
