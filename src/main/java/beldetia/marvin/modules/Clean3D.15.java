package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.BitSet;

public class Clean3D extends MarvinModule implements CallbackIface
{
    /**
     * Compared against a weighted squared distance plus stretch, so it is in squared units, not a
     * plain distance.
     */
    static double OPT_CP_MINMET = 2.0 ;

    public static class FragmentAtomFuseItem 
    {
        int lowestLevel = -1 ;
	int atomIndex = -1 ;
	multiDim baseGeometry = null ;
	double d2res = 0 ;
	int level = 0 ;
        int fragAtom = -1 ;
        int kind = 0 ;
	
	int parentIndex = -1 ;
	
	public static final int DIM = 2 ;
	int state = 0 ;

	// descriptors of the store items that are not ready yet
	public static class RICTdescList
	{
	    RICTdescItem items [] = null ;
	    int size = 0 ;
	    void print (debugPrintout out)
	    {
		out.openTable () ;
		RICTdescItem.printHeader (out) ;
		for (int i = 0; i < size; i ++)
		    items [i].print (i, out) ;		
		out.closeTable () ;
	    }

	    // collects a descriptor for each item of the store that is not ready
	    RICTdescList (FragmentAtomFuseStore S)
	    {
		for (int i = 0; i < S.itemCount (); i ++)
		{
		    if (!S.getItem (i).isReady ())
		    {
			size ++ ;
		    }
		}
		items = new RICTdescItem [size] ;
		// The first pass only counted, to size the array exactly. The count is reset so the second
		// pass can use it as the fill position.
		size = 0 ;
		for (int i = 0; i < S.itemCount (); i ++)
		{
		    FragmentAtomFuseItem I = S.getItem (i) ;
		    if (!I.isReady ())
		    {
			items [size ++] = new RICTdescItem (i, I) ;
		    }
		}
	    }
	    
	    // fills the RMSD values of each item and ranks the items against each other
	    void computeDescriptors (FragmentAtomFuseStore F, WishList w, FragmentStore fS)
	    {
		for (int i = 0; i < size; i ++)
		{
		    double d [] = new double [2] ;
		    F.getItem (items [i].atom).fillDistances (w, fS, d) ;
		    items [i].rmsd0 = d [0] ;
		    items [i].rmsd1 = d [1] ;
		}
		for (int i = 0; i < size; i ++)
		{
		    items [i].pos0 = 0 ;
		    items [i].pos1 = 0 ;
		    for (int j = 0; j < size; j ++)
		    {
			if (i != j)
			{
			    // Ties count for both items, so equal values share a rank. Example: rmsd0 of 1.0,
			    // 2.0 and 2.0 gives pos0 of 0, 2 and 2.
			    if (items [j].rmsd0 <= items [i].rmsd0)
				items [i].pos0 ++ ;
			    if (items [j].rmsd1 <= items [i].rmsd1)
				items [i].pos1 ++ ;
			}
		    }
		}
	    }

	    // sort items in ascending order by rmsd0, then by rmsd1
	    void sort ()
	    {
		if (size > 1)
		    Optimization.sort (0, size-1, new Optimization.Sortable () {
			public boolean isGreater (int i, int j)
			{
			    // Items equal in both rmsd0 and rmsd1 are not ordered against each other.
			    return items [i].rmsd0 > items [j].rmsd0 || items [i].rmsd0 == items [j].rmsd0 && items [i].rmsd1 > items [j].rmsd1
				;
			}
			public void swap (int i, int j)
			{
			    RICTdescItem R = items [i] ;
			    items [i] = items [j] ;
			    items [j] = R ;
			}
		    }) ;
	    }

	    // keep only the leading items whose rmsd0 is below the first item's rmsd0 plus 1
	    void truncate ()
	    {
		if (size > 1)
		{
		    // Relies on sort having run, so items[0] holds the smallest rmsd0. Example: 0.5, 1.2
		    // and 1.6 give a limit of 1.5, and two items are kept. A single item or an empty list
		    // is left as it is.
		    double maxRMSD = items [0].rmsd0+1 ;
		    int i = 0 ;
		    while (i < size && items [i].rmsd0 < maxRMSD) i ++ ;
		    size = i ;
		}
	    }
	}

	public static class RICTdescItem implements Serializable
	{
	    int atom = -1 ; // index of the item in the fuse store
	    int conf = -1 ; // atom index of the item
	    public double rmsd0 = -1 ;
	    public double rmsd1 = -1 ;
	    public int steps = -1 ;
	    int pos0 = -1 ;
	    int pos1 = -1 ;

	    static void printHeader (debugPrintout out)
	    {
		out.openRow () ;
		out.printBoldCenteredCell ("#")             ;
		out.printBoldCenteredCell ("atom")          ;
		out.printBoldCenteredCell ("conf")          ;
		out.printBoldCenteredCell ("RMSD0")         ;
		out.printBoldCenteredCell ("RMSD1")         ;
		out.printBoldCenteredCell ("RMSD0pos")      ;
		out.printBoldCenteredCell ("RMSD1pos")      ;
		out.printBoldCenteredCell ("RICT steps")    ;
	    }
			
	    void print (int i, debugPrintout out)
	    {
		out.openRow () ;
		out.printBoldCenteredCell (""+i) ;
	    out.printCell (""+atom) ;
	    out.printCell (""+conf) ;
	    out.printCell (debugPrintout.formatDouble (rmsd0)) ;
	    out.printCell (debugPrintout.formatDouble (rmsd1)) ;
	    out.printCell (""+pos0) ;
	    out.printCell (""+pos1) ;
		out.printCell (""+steps) ;
	    }

	    RICTdescItem (int atom, FragmentAtomFuseItem i)
	    {
		this.atom = atom ;
		conf = i.atomIndex ;
	    }
	}
    }

    public static class FragmentAtomFuseStore
    {
        FragmentStore fragmentStore = null ;
        FuseCommandSequence commands = null ;
        WishList wishList = null ;
        int [] firstIndices = null ;
        int [] atomMap = null ;
        int [] cachedAtoms = null ;
        int atomCount = 0 ;
	int atomCount2 ;                        // index of the center atom
        int fragIndex ;

        int generation = 0 ;

        myList items = null ;
	myList finals = null ;
	
	public double wishDistance (WishListItem w, int choice, FragmentAtomFuseItem i)
	{
	    // The metric vector runs between the item's atom and the wish's last atom. The error
	    // depends on which choice is taken.
	    return w.evaluateError (choice, fragmentStore.coordinates [i.atomIndex], null, fragmentStore.sequence.molecule, fragmentStore.getMetricVector (i.atomIndex, w.getLastAtom ()), atomMap) ;
	}

	public double [] fragmentCoords (FragmentAtomFuseItem item) {
		return fragmentStore.getMetricVector (item.atomIndex, firstIndices [0]) ;
	}

	// coordinates of the atom "index" stored for the item, or null if the atom is not in the fragment
	public double [] distancesTo (int index, FragmentAtomFuseItem item)
	{
            if (atomMap [index] < 0) return null ;
            // The number of coordinates is read per atom pair, so vectors for different atoms may
            // differ in length.
            double [] d = new double [0+fragmentStore.coordCounts [item.atomIndex][index]] ;
            for (int k = 0; k < fragmentStore.coordCounts [item.atomIndex][index]; k ++)
            {
                d [k] = fragmentStore.coordinates [item.atomIndex].valueAt (index, k) ;
            }
            return d ;
	}

	// returns bit flags: 0x01 = a fragment atom outside the wishes is closer than OPT_CP_MINMET,
	// 0x02 = a wish distance is not met, 0x04 = a fragment atom is at (nearly) zero distance
	int proximityCheck (FragmentAtomFuseItem item, double coords [], double stretch, WishList w, BitSet exceptions, BitSet clashing, BitSet badguys, double M0 [], debugPrintout out)
	{
	    if (out != null)
		out.beginSection ("Proximity check invoked") ;
	    if (out != null) out.printCentered ("Proximity check") ;
	    if (coords == null)
		coords = item.coordinates ;
	    if (clashing != null)
		for (int i = 0; i < firstIndices.length; i ++)
		    clashing.clear (i) ;
	    if (badguys != null)
		for (int i = 0; i < firstIndices.length; i ++)
		    badguys.clear (i) ;
	    if (M0 != null) {
		if (M0.length < firstIndices.length)
		    System.err.println ("CONSISTENCY: mc vector too sort.") ;
		for (int i = 0; i < firstIndices.length; i ++)
		    M0 [i] = 0 ;
	    }
	    int ret = 0 ;
	    if (exceptions != null)
	    {
		for (int i = 0; i < firstIndices.length; i ++)
		    exceptions.clear (i) ;
	    }
	    else
		exceptions = new BitSet (firstIndices.length) ;
	    if (out != null) out.printCentered ("Fill and check metrid set pattern") ;
	    int wishes = item.wishCount () ;
	    for (int i = 0; i < wishes; i ++)
	    {
		int wn = item.getWish (i) ;
                if (wn < 0)
                {
                    System.err.println ("CONSISTENCY: WN<0 in proximity check.") ;
                }
		WishListItem W = w.getWish (wn) ;
                if (W == null)
                {
                    System.err.println ("CONSISTENCY: w == null in proximity check.") ;
                }
		int lastAtom = W.getLastAtom () ;
                if (lastAtom < 0 || lastAtom >= atomMap.length)
                {
                    System.err.println ("CONSISTENCY: target atom out of range.") ;
                }
		int Y = atomMap [lastAtom] ;
                if (Y < 0)
                {
                    System.err.println ("CONSISTENCY: target atom is not in the fragment!") ;
                }
		// Fragment atoms that a wish targets go into exceptions, so the clash loop below skips
		// them. This loop must therefore run before that one.
		exceptions.set (Y) ;	// now this is an "exception" 
		double m_req = wishDistance (W, item.getChoiceAt (i), item) ;
		// now compute the distance from the item
		double t [] = Vector3D.subtract (distancesTo (lastAtom, item), coords) ;
		double m_pres = Vector3D.weightedSqNorm (t, item.baseGeometry.getVector ()) + stretch ;
		if (M0 != null)
		    M0 [Y] = m_req-m_pres  ;
		if (Math.abs (m_req-m_pres) > 1e-4)
		{
		    ret |= 0x02 ;
		    if (badguys != null) badguys.set (Y) ;
		}
		if (out != null) 
		{
		    out.openTable () ;
		    out.openRow () ;
			out.printBoldColSpanCell (3, "Processed wish:") ;

		    out.openRow () ;
			out.printCell ("") ;
			out.printBoldCenteredCell ("#") ;
			out.printCell (""+i) ;
		    
		    out.openRow () ;
			out.printCell ("") ;
			out.printBoldCenteredCell ("Target atom") ;
			out.printCell (""+lastAtom) ;

		    out.openRow () ;
			out.printCell ("") ;
			out.printBoldCenteredCell ("Fragment atom") ;
			out.printCell (""+Y) ;
			
		    out.openRow () ;
			out.printCell ("") ;
			out.printBoldCenteredCell ("Mreq") ;
			out.printCell (""+m_req) ;

		    out.openRow () ;
			out.printCell ("") ;
			out.printBoldCenteredCell ("Mpres") ;
			out.printCell (""+m_pres) ;

		    out.closeTable () ;
			out.println ("") ;
		}		
	    }
	    if (out != null) out.printCentered ("Check proximity") ;
	    for (int i = 0; i < firstIndices.length; i ++)
	    {
		if (!exceptions.get (i))
		{
		    double t [] = Vector3D.subtract (distancesTo (firstIndices [i], item), coords) ;
		    double dsq = Vector3D.weightedSqNorm (t, item.baseGeometry.getVector ()) + stretch ;
		    if (dsq < OPT_CP_MINMET)
		    {
			ret |= 0x01 ;
			if (M0 != null)
			    M0 [i] = OPT_CP_MINMET-dsq ;
			if (clashing != null)
			    clashing.set (i) ;
			// This is reached only inside the clash branch, so 0x04 is never set without 0x01.
			if (dsq < 1e-4)
			    ret |= 0x04 ;
		    }
		}
	    }
	    if (out != null) 
		out.endSection () ;
	    return ret ;
	}

	public FragmentAtomFuseStore (FragmentStore fragmentStore, FuseCommandSequence commands, WishList wishList, int atomCount2, int fragIndex, int generation)
        {
            items = new myList (generation) ;
            finals = new myList (generation) ;
            this.fragmentStore = fragmentStore ;
            this.commands = commands ;
            this.wishList = wishList ;
            this.atomCount2 = atomCount2 ;
            this.fragIndex = fragIndex ;
            this.generation = generation ;
            firstIndices = commands.getStepAtoms (this.fragIndex) ;
            atomMap = commands.invertMapping (firstIndices) ;
            // With no step atoms, atomCount stays 0 and buildItems creates no items.
            if (firstIndices.length > 0)
                atomCount = this.fragmentStore.counts [firstIndices [0]] ;
        }

        void buildItems ()
        {
            for (int i = 0; i < atomCount; i ++)
            {
                FragmentAtomFuseItem F = new FragmentAtomFuseItem (i, wishList.wishCount ()) ;
                items.add (F) ;
		// Set after add, so lowestLevel is the position of the item just added.
		F.lowestLevel = myList.countOf (items) - 1 ;
            }
        }
	
	int [] getAtomsWithCenter ()
	{
	    // The cache is built once, so it only holds while firstIndices and atomCount2 stay as set
	    // by the constructor.
	    if (cachedAtoms != null) return cachedAtoms ;
		
	    int [] at = new int [firstIndices.length+1] ;
	    for (int i = 0; i < firstIndices.length; i ++) at [i] = firstIndices [i] ;
	    // The center goes last. Its atomMap entry is negative, and fillMolecule uses that to tell
	    // it apart from the fragment atoms.
	    at [at.length-1] = atomCount2 ;
	    cachedAtoms = at ;
	    return at ;
	}

	void fillMolecule (FragmentAtomFinalItem final_item, int count, myMolecule m)
	{
	    int [] atoms = getAtomsWithCenter () ;
	    for (int i = 0; i < atoms.length; i ++)
	    {
		int Y = atomMap [atoms [i]] ;
		double coord [] = null ;
		if (Y < 0) // include the center
		    coord = getCoords (final_item, count)  ;
		else coord = getCoordsAt (final_item, count, Y)  ;
		int j ;
		// Coordinates are cut or zero-padded to exactly 3. Example: (x, y) becomes (x, y, 0).
		for (j = 0; j < 3 && j < coord.length; j ++)
		    m.coords [i][j] = coord [j] ;
		for (; j < 3; j ++)
		    m.coords [i][j] = 0 ;
	    }
	}
	
	// coordinates of the fragment atoms, followed by the center as the last row
	double [][] buildCoordMatrix (FragmentAtomFinalItem final_item, int count)
	{
	    int n = firstIndices.length;
	    double [][] coords = new double [n+1][coordCount (final_item)] ;
	    for (int k = 0; k < n; k ++)
		Vector3D.copyPadded (coords [k], getCoordsAt (final_item, count, k)) ;
	    Vector3D.copyPadded (coords [coords.length-1], getCoords (final_item, count)) ;
	    return coords ;
	}

	// same as buildCoordMatrix, restricted to 3 dimensions
	double [][] buildPoints3D (FragmentAtomFinalItem final_item, int count)
	{
	    int n = firstIndices.length;
	    int dim = 3 ;
	    double [][] coords = new double [n+1][dim] ;
	    for (int k = 0; k < n; k ++)
		Vector3D.copyPadded (coords [k], getCoordsAt (final_item, count, k)) ;
	    double [] q = getCoords (final_item, count) ;
    // Only a warning is printed. The center is still copied into the 3-column row.
    if (q.length != 3)
        System.err.println ("Non3D structure") ;
	    Vector3D.copyPadded (coords [coords.length-1], q) ;
	    return coords ;
	}

	double pairwiseCost (FragmentAtomFinalItem final_item, int count)
	{
	    double M [] = getWeights (final_item) ;
	    double coords [][] = buildCoordMatrix (final_item, count) ;
	    double s = 0 ;
	    // Sums over every unordered pair, the center included. Example: 3 fragment atoms plus the
	    // center give 6 pairs.
	    for (int i = 0; i < coords.length; i ++)
		for (int j = i+1; j < coords.length; j ++)
		{
		    double t [] = Vector3D.subtract (coords [i], coords [j]) ;
		    s += Vector3D.weightedSqNorm (t, M) ;
		}
	    return s ;
	}

	int finalItemCount () {
	    return finals.size () ;
	}

	int itemCount () {
	    return items.size () ;
	}
	
    FragmentAtomFinalItem getFinal (int k) {
		return (FragmentAtomFinalItem)finals.get (k) ;
	}

	FragmentAtomFinalItem lastFinal () {
	    return getFinal (finalItemCount ()-1) ;
	}

        public int countDims (FragmentAtomFuseItem newitem)
        {
	    int maxdim = -1 ;
            // k = -1 checks the item's own coordinates before those of the fragment atoms.
            for (int k = -1; k < firstIndices.length; k ++)
            {
                double [] coords = null ;
                if (k == -1) coords = newitem.getCoordinates () ;
				else coords = fragmentStore.getCoordinates (newitem.atomIndex, firstIndices [k]) ;
                int i = 0 ;
                for (int j = 0; j < coords.length; j ++)
                    if (coords [j] != 0) i = j ;
                if (i > maxdim) maxdim = i ;
            }
            // i starts at 0, so even all-zero vectors count as one dimension, and the result is at
            // least 1.
            return maxdim+1 ;
        }

	double [] getCoords (FragmentAtomFinalItem F, int coord) {
            FragmentAtomFuseItem finalizedItem = getItem (F.targetAtom) ;
            switch (F.state)
            {
		case 1:
		    return finalizedItem.getCoordinates () ;
		case 2:
		    // State 2 moves the item coordinates along row coord of directions, scaled by the
		    // solutions.
		    return Vector3D.add (finalizedItem.getCoordinates (), F.solutions.multiply (F.directions.getRow (coord))) ;
		case 3:
		case 4:
		{
		    double [] g = new double [finalizedItem.dimension+F.vectors.cols] ;
		    double [] h = finalizedItem.getCoordinates () ;
		    int i ;
		    for (i = 0; i < finalizedItem.dimension; i ++) g [i] = h [i] ;
		    // For state 4, coord 1 selects the copy with the appended components negated, and
		    // coord 0 the copy without. The same rule holds in getCoordsAt and getCoordsInto.
		    for (i = 0; i < F.vectors.cols; i ++) g [finalizedItem.dimension+i] = (F.state==4&&coord==1?-1:1)*F.solutionvectors [i] ;
		    return g ;
		}
		case 5:
		    // The last row of optimizedCoordinates is the center, matching the layout of
		    // getAtomsWithCenter.
		    return F.optimizedCoordinates [F.optimizedCoordinates.length-1] ;
            }
            // Any state other than 1 to 5 yields null.
            return null ;
        }
		
        // number of coordinates of the final item, -1 for an unknown state
	int coordCount (FragmentAtomFinalItem F) {
            FragmentAtomFuseItem finalizedItem = getItem (F.targetAtom) ;
            switch (F.state)
            {
		case 1:
		case 2:
		    return finalizedItem.dimension ;
		case 3:
		case 4:
		    return finalizedItem.dimension + F.vectors.cols ;
		case 5:
		    return F.optimizedMetric.length ;
            }
            return -1 ;
	}

        double [] getCoordsAt (FragmentAtomFinalItem F, int coord, int atom)
        {
            FragmentAtomFuseItem finalizedItem = getItem (F.targetAtom) ;
            switch (F.state)
            {
		case 1:
		case 2:
		    return fragmentStore.getCoordinates (finalizedItem.atomIndex, firstIndices [atom]) ;
		case 3:
		case 4:
		{
		    double [] g = new double [finalizedItem.dimension+F.vectors.cols] ;
		    double h [] = fragmentStore.coordinates [finalizedItem.atomIndex].getRow (firstIndices [atom]) ;
		    int i ;
		    for (i = 0; i < finalizedItem.dimension; i ++) g [i] = h [i] ;
		    for (i = 0; i < F.vectors.cols; i ++) g [finalizedItem.dimension+i] = (F.state==4&&coord==1?-1:1)*F.vectors.valueAt (atom, i) ;
		    return g ;
		}
		case 5:
		    return F.optimizedCoordinates [atom] ;
            }
            return null ;
	}

        // coordinates of atom i taken from dim, extended by the spatial vector part of the final item
	double [] getCoordsInto (FragmentAtomFinalItem F, int x, int i, multiDim dim)
	{
            FragmentAtomFuseItem finalizedItem = getItem (F.targetAtom) ;
            switch (F.state)
            {
		case 1:
		case 2:
		{
		    double [] D = new double [finalizedItem.dimension] ;
		    double h [] = dim.getRow (i) ;
		    for (int k = 0; k < finalizedItem.dimension; k ++) D [k] = h [k] ;
		    return D ;
		}
		case 3:
		case 4:
		{
		    double [] g = new double [finalizedItem.dimension+F.vectors.cols] ;
		    double h [] = dim.getRow (i) ;
		    int k ;
		    for (k = 0; k < finalizedItem.dimension; k ++) g [k] = h [k] ;
		    // x plays the role of coord in getCoords and selects the sign of the appended part.
		    for (k = 0; k < F.vectors.cols; k ++) g [finalizedItem.dimension+k] = (F.state==4&&x==1?-1:1)*F.vectors.valueAt (i, k) ;
		    return g ;
		}
		case 5:
		    return F.optimizedCoordinates [i] ;
            }		
            return null ;
	}
	double [] getWeights (FragmentAtomFinalItem F)
	{
            FragmentAtomFuseItem finalizedItem = getItem (F.targetAtom) ;
            switch (F.state)
            {
		case 1:
		case 2:
		    return finalizedItem.baseGeometry.getVector () ;
		case 3:
		case 4:
		{
		    double [] g = new double [finalizedItem.dimension+F.vectors.cols] ;
		    double h [] = finalizedItem.baseGeometry.getVector () ;
		    int i ;
		    for (i = 0; i < finalizedItem.dimension; i ++) g [i] = h [i] ;
		    // Weights of the appended components come from vectors, so their length matches
		    // coordCount for states 3 and 4.
		    for (i = 0; i < F.vectors.cols; i ++) g [finalizedItem.dimension+i] = F.vectors.weight (i) ;
		    return g ;
		}
		case 5:
		    return F.optimizedMetric ;
            }		
            return null ;
	}
        FragmentAtomFuseItem getItem (int k) { return (FragmentAtomFuseItem)items.get (k) ;}

        public static void initSingleDim (double a, int N, double c [], multiDim p, double Z [])
        {
	    p.rows = N ;
	    p.cols = 1 ;
	    // The single component takes the sign of a.
	    if (a > 0) p.setComponent (0, 1) ;
	    else p.setComponent (0, -1) ;
	    double x0 = -1/(N+1)*Math.sqrt (Math.abs (a)) ;
	    Z [0] = Math.sqrt (Math.abs (a))+x0 ;
	    for (int j = 0; j < N; j ++)
		p.setValue (j, 0, x0) ;
        }

        public static void initTwoDim (double d, int N, double c [], multiDim p, double Z [])
        {
	    p.rows = N ;
	    p.cols = 2 ;
	    p.setComponent (0,  1) ;
	    p.setComponent (1, -1) ;
	    // For d near zero, the scale comes from the norm of c. Example: c = (3, 4) gives X = 25
	    // and x0 = sqrt(5) / 2, about 1.118.
	    if (Math.abs (d) < 1e-4)
	    {
		double X = 0 ;
		for (int i = 0; i < N; i ++) X += c [i] * c [i] ;
		double x0 = Math.sqrt (Math.sqrt (X)) / 2 ;
		double Q = d/(4*x0) ;
		Z [0] = +x0+Q ;
		Z [1] = +x0-Q ;
		for (int i = 0; i < N; i ++)
		{
		    p.setValue (i, 0, -(c[i]/(4*x0))) ;
		    p.setValue (i, 1, +(c[i]/(4*x0))) ;
		}
		return ;
	    }
	    double X = 0 ;
	    for (int i = 0; i < N; i ++) X += (c[i]-d)*(c[i]-d) ;
	    // Example: c = (3, 3) and d = 1 give X = 8 and x0 = 0.5 to the power 1/4, about 0.841, so
	    // Q is about 0.297.
	    double x0 = Math.sqrt (Math.sqrt ((X)/16)) ;
	    double Q = d/(4*x0) ;
	    Z [0] = Q+x0 ;
	    Z [1] = Q-x0 ;
	    for (int i = 0; i < N; i ++)
	    {
		p.setValue (i, 0, -(c[i]/(4*Q))) ;
		p.setValue (i, 1, +(c[i]/(4*Q))) ;
	    }
        }

	void dumpMolecule2 (String Fn, FragmentAtomFuseItem newitem, double [] coords, int [] a2m) {
		PrintStream O ;
		try
		{
			Molecule M2 = new Molecule () ;
			commands.molecule.structure.clonecopy (M2) ;
			// Bonds are removed from the end, so the indices of bonds not yet visited stay valid.
			for (int i = M2.getBondCount ()-1; i >= 0; i --)
			{
				int atom1 = M2.indexOf (M2.getBond (i).getAtom1 ()) ;  //atom indices in M2's space
				int atom2 = M2.indexOf (M2.getBond (i).getAtom2 ()) ;  //atom indices in M2's space
				// A bond is kept only if both ends are fragment atoms or the center.
				if (atom1 != atomCount2 && atomMap [atom1] == -1 || atom2 != atomCount2 && atomMap [atom2] == -1)
					M2.removeEdge (M2.getBond (i)) ;
			}			
			// Opened in append mode, so repeated dumps accumulate in the same file.
			O = new PrintStream (new FileOutputStream (Fn, true)) ;
	 		double [] w = fragmentStore.getCoordinates (newitem.atomIndex, firstIndices [0]) ;
			double x = w [0] ;
			double y = w.length > 1 ? w [1] : 0 ;
			double z = w.length > 2 ? w [2] : 0 ;
			for (int j = 0; j < commands.molecule.atomCount; j ++)
			{
				MolAtom A = M2.getAtom (j) ;
				if (j != atomCount2 && atomMap [j] == -1)
				{
					A.setX (x) ;  // atoms outside the fragment are placed at the first fragment atom
					A.setY (y) ;
					A.setZ (z) ;
				}
				else
				{
					double [] q = null ;
					// a2m gives the offset of an atom's three consecutive values in the flat
					// coords array. An entry of -1 falls back to the stored coordinates.
					if (a2m != null && a2m [j] != -1)
					{
						q = new double [3] ; 
						q [0] = coords [a2m [j]  ] ;
						q [1] = coords [a2m [j]+1] ;
						q [2] = coords [a2m [j]+2] ;
					} else if (j == atomCount2)
						q = newitem.getCoordinates () ;
					else q = fragmentStore.getCoordinates (newitem.atomIndex, j) ;
					A.setX (q [0]) ;
					A.setY (q.length > 1 ? q [1] : 0) ;
					A.setZ (q.length > 2 ? q [2] : 0) ;
				} 
			}			
			M2.setDim (3) ;
			O.print (M2.toFormat ("mol")) ;
			O.close () ;
		} 
		catch (Exception E) 
		{
		}
	}
    }
}
