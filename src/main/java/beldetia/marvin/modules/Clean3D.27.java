package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.SelectionMolecule;

public class Clean3D
extends MarvinModule implements CallbackIface {

    debugPrintout debug = new debugPrintout();

    /**
     * Criteria for cis/trans<br>
     * CIS means abcd torsion is less than 90<br>
     * both cis and trans is calculated like TORSION<br>
     * atoms[0] contains the first atom etc...
     *
     */
    public static class StereoCriteriaItem {
        public static final int CIS = 1;
        public static final int TRANS = 2;

        public static final int EVEN = 3;
        public static final int ODD = 4;

        int type = -1;
        int[] atoms = null;

        /**
         * Leaves type -1 and atoms null. permute fills both fields before use.
         */
        public StereoCriteriaItem() {
        }
        /**
         * 4 atoms for Cis/Trans (abcd) 5 atoms for Tetrahedral (a ^bcd)
         */
        public StereoCriteriaItem(
                int a1, int a2, int a3, int a4,
                int _type) {

            atoms = new int[4];

            atoms[0] = a1;
            atoms[1] = a2;
            atoms[2] = a3;
            atoms[3] = a4;

            type = _type;

        }

        /**
         * Stores the centre in slot 0 and up to four neighbours in slots 1-4, with -1 for an
         * absent neighbour. Neighbour entries past the fourth and flags past the fourth are
         * ignored, and missing flags count as false. The slots are then sorted so that
         * false-flagged neighbours come before true-flagged ones. Within equal flags, indices run
         * ascending and -1 goes after present atoms. Example: neis {7,3,5}, pl {true,false,false}
         * gives atoms {c,3,5,-1,7}.
         */
        public StereoCriteriaItem(
                int c,
                int[] neis, boolean[] pl,
                int _type) {

            atoms = new int[5];

            atoms[0] = c;
            atoms[1] = neis.length > 0 ? neis[0] : -1;
            atoms[2] = neis.length > 1 ? neis[1] : -1;
            atoms[3] = neis.length > 2 ? neis[2] : -1;
            atoms[4] = neis.length > 3 ? neis[3] : -1;

            //bubble sort the bools with shifted indexes
            boolean tmpBoolList[] = new boolean[5];
            for (int i = 0; i < 4; i++) {
                if (i < pl.length) {
                    tmpBoolList[i+1] = pl[i];
                }
            }

            boolean flippped = true;
            // Each pass settles the last unsorted slot, so the next pass can stop one slot
            // earlier.
            int max = 4;
            while (flippped) {
                flippped = false;
                for (int i = 1; i < max; i++) {
                    if ((tmpBoolList[i] && !tmpBoolList[i + 1]) ||
                        (tmpBoolList[i] == tmpBoolList[i + 1] &&
                         atoms[i] != -1 && atoms[i + 1] != -1 &&
                         atoms[i] > atoms[i + 1]) ||
                        (tmpBoolList[i] == tmpBoolList[i + 1] &&
                         atoms[i] == -1 && atoms[i + 1] != -1)) {
                        flippped = true;
                        int tmp = atoms[i];
                        atoms[i] = atoms[i + 1];
                        atoms[i + 1] = tmp;
                        boolean tmpb = tmpBoolList[i];
                        tmpBoolList[i] = tmpBoolList[i + 1];
                        tmpBoolList[i + 1] = tmpb;
                    }
                }
                max--;
            }
            type = _type;

        }

        /**
         * check if an atom is involved in this criterion
         *
         * @param atom referenced atom
         * @return true if the atom is one of the criterion's atoms
         */
        public boolean containsAtom(int atom){
            // With an argument of -1 this is true for any criterion that has an absent slot.
            for (int i = 0; i < atoms.length; i++) {
                if(atoms[i]==atom) return true;
            }
            return false;
        }

	/**
	 * Returns a copy with atoms renumbered through mapPerm, or null if the copy can no longer be
	 * checked.
	 */
	public StereoCriteriaItem permute(int[] mapPerm,debugPrintout d){

	    StereoCriteriaItem aRetCrit = new StereoCriteriaItem();

	    aRetCrit.type = type;

	    aRetCrit.atoms = new int[atoms.length];

	    for (int i = 0; i < atoms.length; i++) {
		// Indices that are negative or beyond the map become -1.
		aRetCrit.atoms[i] = atoms[i]<mapPerm.length&&atoms[i]>=0?mapPerm[atoms[i]]:-1;
	    }

	    // The query reports every atom as present, so this only rejects slots that mapped to -1.
	    // That is any of the four cis/trans atoms, or more than one parity slot. canCheck never
	    // asks for coordinates here.
	    boolean bChk = aRetCrit.canCheck(
		    new StereoCriteriaList.coordinateQuery() {
			public boolean isPresent(int i) {
			    return true;
			}
			public double[] getCoordinates(int i) {
			    return null;
			}
		    },null
	    );

	    if(d!=null){
		d.printBold("Clone item with permutation");
		d.println("This:");
		dump(d);
		d.println("Return candidate:");
		aRetCrit.dump(d);
		d.println("Can be checked: "+bChk);
	    }

	    if (!bChk) {
		return null;
	    }
	    return aRetCrit;
	}

        public boolean canCheck(StereoCriteriaList.coordinateQuery molec,debugPrintout d) {

	    //cis/trans needs all four atoms placed, parity at least four of the five
            switch (type) {
            case CIS:
            case TRANS:
		if(d!=null){
		    d.println("can check?: Cis/Trans");
		}
		for (int i = 0; i < 4; i++) {
		    if(atoms[i]==-1||!molec.isPresent(atoms[i])) return false;
		}
            return true;
            case EVEN:
            case ODD:
	    if(d!=null){
		d.println("can check?: Parity");
	    }
	    int cntOnpresent=0;
	    for (int i = 0; i < 5; i++) {
		if(atoms[i]!=-1&&molec.isPresent(atoms[i])) {
		    cntOnpresent++;
		}
	    }
	    if(cntOnpresent>=4) return true;
                return false;
            default:
		return false;
            }
        }

	/**
	 * adds a phantom atom for a given crit
	 * with initialized xyz (undefined)
	 * @return 0 when no phantom atom is added, -1 otherwise
	 */
	public int addPhantom(StereoCriteriaList.coordinateQuery molec,myList pl,debugPrintout d){
	    if(d!=null){
		d.println("Add phantom atom for this criterion");
	    }
	    switch (type) {
	    case TRANS:
	    case CIS: //no Z needed here
		if(d!=null){
		    d.println("Cis/Trans criterion, no phantom");
		}
		return 0;
	    case EVEN:
	    case ODD:{
		if(d!=null){
		    d.println("Parity");
		}
		if(atoms[0]==-1||!molec.isPresent(atoms[0])){
		    if(d!=null){
			d.println("Central atom implicit or nonplaced");
		    }
		    return 0;
		}
		int noCount=0;
		int nonIndex=-1;
		for (int i = 1; i < 5; i++) {
		    if(atoms[i]!=-1&&molec.isPresent(atoms[i])) noCount++;
		    else nonIndex=i;
		}
		// A phantom is added only when exactly one neighbour is absent. With all four present, or
		// two or more absent, nothing is added.
		if(noCount!=3){
		    if(d!=null){
			d.println("No 3 missing");
		    }
		    return 0;
		}
		// The order of the three present neighbours depends on which slot is missing. That order
		// sets the sign of the cross product in updatePhantom, and so which side of their plane
		// the phantom lands on. EVEN reverses the side by swapping the last two.
		StereoCriteriaList.PhantomAtomDescriptor psd = new StereoCriteriaList.PhantomAtomDescriptor(new double[3],atoms[0]);
		psd.type = type;
		psd.indexList=new int[3];
		switch (nonIndex) {
		case 1:
		    psd.indexList[0]=atoms[2];
		    psd.indexList[1]=atoms[4];
		    psd.indexList[2]=atoms[3];
		    break;
		case 2:
		    psd.indexList[0]=atoms[1];
		    psd.indexList[1]=atoms[3];
		    psd.indexList[2]=atoms[4];
		    break;
		case 3:
		    psd.indexList[0]=atoms[1];
		    psd.indexList[1]=atoms[4];
		    psd.indexList[2]=atoms[2];
		    break;
		case 4:
		    psd.indexList[0]=atoms[1];
		    psd.indexList[1]=atoms[2];
		    psd.indexList[2]=atoms[3];
		    break;
		}

		if(type==EVEN){
		    int tmp=psd.indexList[1];
		    psd.indexList[1] = psd.indexList[2];
		    psd.indexList[2] = tmp;
		}

		pl.add(psd);

		if(d!=null){
		    d.println("Added item:");
		    psd.print(d);
		    d.println("Bonded atom: "+atoms[0]);
		}

		break;}
	    }
	    return -1;
	}

	/**
	 * update the coordinates of a phantom atom
	 * which is belonged to a specific stereo criteria
	 * if it is possible
	 */
	public static void updatePhantom(StereoCriteriaList.coordinateQuery molec,StereoCriteriaList.PhantomAtomDescriptor psd,debugPrintout d){
	    if(d!=null){
		d.println("Update phantom atom coordinates");
	    }
	    switch (psd.type) {
            case TRANS:
	    case CIS: //no Z needed here
		if(d!=null){
		    d.println("Cis/Trans criterion, no phantom");
		}
		return;
	    case EVEN:
	    case ODD:{
		if(d!=null){
		    d.println("Parity");
		}
		double[] pCen = molec.getCoordinates(psd.bondedAtom);
		double[] p0 = molec.getCoordinates(psd.indexList[0]);
		double[] p1 = molec.getCoordinates(psd.indexList[1]);
		double[] p2 = molec.getCoordinates(psd.indexList[2]);
		double[] v1 = V.subtract(p1,p0);
		double[] v2 = V.subtract(p2,p0);
		double[] vPh = V.cross(v1,v2);
		double vl = V.sqNorm(vPh);
		if(vl<0.0001) {
		    System.err.println("Error in phantom atoms: 0 l4v ");
		    vl=1;
		}
		// Places the phantom 1.09 from the centre along the plane normal. Example: vPh (0,0,2) has
		// squared norm 4, so the scale is 0.545 and the offset is (0,0,1.09). For near-collinear
		// atoms the scale falls back to 1.09 on the unnormalised vector.
		vl=1.09/Math.sqrt(vl);
		psd.coordinates = V.add(pCen,V.scale(vl,vPh));
		break;}
	    }
	}

	public boolean check(StereoCriteriaList.coordinateQuery molec,debugPrintout d) {

	    if(d!=null){
		d.println("Check criteria:");
		dump(d);
	    }

	    switch (type) {
            case CIS:
            case TRANS:
            {
		if(d!=null){
		    d.println("Cis/Trans");
		}
                double angle = WishListItem.torsionOf(
                    molec.getCoordinates(atoms[0]),
                    molec.getCoordinates(atoms[1]),
                    molec.getCoordinates(atoms[2]),
                    molec.getCoordinates(atoms[3])
                );
		if(d!=null){
		    d.println("Angle: "+angle);
                }
                // The thresholds read the torsion in degrees. A torsion of exactly ±90 passes
                // neither CIS nor TRANS.
                if(type==CIS) return Math.abs(angle)<90;
                else if(type==TRANS) return Math.abs(180-Math.abs(angle))<90;
                break;
            }
	    case EVEN:
            case ODD:
            {
		double[][] coords= new double[5][];
		int missingIndex=-1;
		for (int i = 0; i < 5; i++) {
		    coords[i]=(atoms[i]==-1)?null:molec.getCoordinates(atoms[i]);
		    if(coords[i]==null){
			if(missingIndex!=-1) System.err.println("Parity check consystency error!");
			missingIndex=i;
		    }
		}
		// A missing centre is taken as the mean of the four neighbours.
		if(missingIndex==0){
		    coords[0]= new double[3];
		    for (int i = 0; i < 3; i++) {
                        for (int j = 1; j < 5; j++) {
			    coords[0][i]+=coords[j][i];
			}
			coords[0][i]/=4.0;
		    }
		}
		if(missingIndex>0){
		    coords[missingIndex]=new double[3];
		    for (int i = 0; i < 3; i++) {
			for (int j = 1; j < 5; j++) {
			    if(j!=missingIndex)
			    coords[missingIndex][i]+=coords[j][i];
			}
			// Reflects the centroid of the three known neighbours through the centre. Example:
			// centre (0,0,0) and neighbour sum (3,0,0) give (-1,0,0).
			coords[missingIndex][i] = 2*coords[0][i]-coords[missingIndex][i]/3.0;
		    }
		}

                double[] v1 = V.subtract(coords[2],coords[1]);
                double[] v2 = V.subtract(coords[3],coords[1]);
                //if counter clockwise cross product will be positive will result Vector0 in the positive location
                double areaHemis = V.dot(
                                        V.subtract(coords[4],coords[0]),
                                        V.cross(v1,v2)
                                       );
		if(d!=null){
		    d.println("Actual parity: "+((areaHemis>0)?"ODD":(areaHemis<0)?"EVEN":"zero!"));
		}
		if(type==ODD) return areaHemis>0;
		if(type==EVEN) return areaHemis<0;
                break;
	    }
            }
            return false;
        }

        /**
         * dump stereo criteria as a table
         *
         */
        public void dump(debugPrintout table){
	    table.openTable();
	    table.openRow();
	    table.printBoldCenteredCell("Type:");
            String madarm = "?";
            switch (type) {
                case CIS:
                    madarm = "CIS";
		    break;
                case TRANS:
                    madarm = "TRANS";
		    break;
		case EVEN:
		    madarm = "EVEN";
		    break;
		case ODD:
		    madarm = "ODD";
                    break;
            }
	    // The type cell spans one column per atom, so both rows line up. Unknown types print "?".
	    table.printColSpanCell(atoms.length,madarm);
	    table.openRow();
	    table.printBoldCenteredCell("Atoms:");
            for (int i = 0; i < atoms.length; i++) {
                table.printCell(atoms[i]+"");
            }
	    table.closeTable();
        }

    } // end class StereoCriteriaItem

    /**
     * Bit flag constants
     *
     */
    public static class myMoleculeConstants {
        /**
         * 31 = BIT0 through BIT4; BIT5 is not included.
         */
        public static final int ALL_FLAGS = 31;
        public static final int BIT0 = 1;
        public static final int BIT1 = 2;
        public static final int BIT2 = 4;
        public static final int BIT3 = 8;
        public static final int BIT4 = 16;
        public static final int BIT5 = 32;
        /**
         * 3968 = 128+256+512+1024+2048, the five FLAG_ values.
         */
        public static final int CONFIG_MASK = 3968;
        public static final int FLAG_128 = 128;
        public static final int FLAG_256 = 256;
        public static final int FLAG_512 = 512;
        public static final int FLAG_1024 = 1024;
        public static final int FLAG_2048 = 2048;

        /**
         * 12288 = 4096+8192, that is BIT12|BIT13.
         */
        public static final int ATOM_CLASS_MASK = 12288;
        public static final int BIT12 = 4096;
        public static final int BIT13 = 8192;
        public static final int BACKBONE_ATOM_FLAG = 12288; //=ATOM_CLASS_MASK

        public static int ATOM_FLAG_1 = 1;
        public static int ATOM_FLAG_2 = 2;
        public static int ATOM_FLAG_4 = 4;
        public static int AROMATIC = 8;

        public static int ATOM_FLAG_16 = 16;
        public static int AROMATIC_FLAG = 32;
        public static int ATOM_FLAG_64 = 64;
        public static int ATOM_FLAG_128 = 128;
        //GENERAL FLAGS:
        public static int AROMATIC_RING_FLAG = 1;

        public static final int BIT1_COPY = 2;

    }

    /**
     * Vector arithmetic helpers on double arrays
     */
    public static final class V {

        public static double sqNorm(double[] v){
            double r=0;
            for (int i = 0; i < v.length; i++) {
                r+=v[i]*v[i];
            }
            return r;
        }

        public static double dot(double[] v1, double[] v2){
            int n1 = v1.length;
            int n2 = v2.length;
            double r2 = 0;
            // Sums only over the shorter length.
            for(int i = 0;i<(n1<n2?n1:n2);++i)
                r2 += v1[i] * v2[i];
            return r2;
        }

        public static double[] scale(double amp,double[] A){
            int n = A.length;
            double[] r = new double[n];
            for(int i = 0;i<n;i++)
                r[i] = amp*A[i];
            return r;
        }

        /* !!! only for 3 vectors!!!
           */
        public static double[] cross(double[] v1, double[] v2){
            double[] result = new double[3];
            // Null or short inputs are padded with zeros to three components. Components past the
            // third are ignored.
            if( v1 == null )
                v1 = new double[3];
            else if( v1.length < 3) {
                double[] v = new double[3];
                for( int i = 0; i < v1.length; ++i )
                    v[i] = v1[i];
                v1 = v;
            }
            if( v2 == null )
                v2 = new double[3];
            else if( v2.length < 3) {
                double[] v = new double[3];
                for( int i = 0; i < v2.length; ++i )
                    v[i] = v2[i];
                v2 = v;
            }
            result[0] = v1[1] * v2[2] - v1[2] * v2[1];
            result[1] = v1[2] * v2[0] - v1[0] * v2[2];
            result[2] = v1[0] * v2[1] - v1[1] * v2[0];
            return result;
        }

        public static double[] add(double[] v1, double[] v2){
            double[] biger, smaller, result;
            if( v1.length < v2.length ) {
                biger = v2;
                smaller = v1;
            }
            else {
                biger = v1;
                smaller = v2;
            }
            // The result has the longer length, and the tail is copied from the longer vector.
            result = new double[biger.length];
            for( int i = 0; i < smaller.length; ++i )
                result[i] = v1[i] + v2[i];
            for( int i = smaller.length; i < biger.length; ++i )
                result[i] = biger[i];
            return result;
        }

        public static double[] subtract(double[] v1, double[] v2){
            // The shorter vector is treated as zero-padded. Example: (1,2,3)-(1,1) gives (0,1,3),
            // and (1,1)-(1,2,3) gives (0,-1,-3).
            double[] sign
                = v1.length < v2.length ? v1 : v2,
                substract = sign == v1 ? v2 : v1,
                result = new double[substract.length];
            int i;
            for( i = 0; i < sign.length; ++i  )
                result[i] = v1[i] - v2[i];
            if( substract == v1 )
                for( ; i < substract.length; ++i )
                    result[i] = substract[i];
            else
                for( ; i < substract.length; ++i )
                    result[i] = - substract[i];
            return result;
        }

        public static double[] negate(double[] v1){
            int l = v1.length;
            double[] result = new double[l];
            for( int i = 0; i < l; ++i )
                result[i] = -v1[i];
            return result;
        }

        public static void subtractInto(double a[], double b[]){
            double[] sign
                = a.length < b.length ? a : b;
            // Only the first min(a.length, b.length) components of a are changed.
            for( int i = 0; i < sign.length; ++i  )
                a[i] -= b[i];
        }

        /* triple scalar product over the length
           of the shortest of the three vectors
           */
        public static double tripleDotMin(double[] A, double[] B, double[] C){
            double tripleDot = 0;
            for(int i = 0;i<Math.min(Math.min(A.length,B.length),C.length);i++){
                tripleDot+=A[i]*B[i]*C[i];
            }
            return tripleDot;
        }

        public static double weightedSqNorm(double A[],double C[]){
            return tripleDotMin(A,A,C);
        }

        /* different from tripleDotMin because
           the length of the C vector is used
           */
        public static double tripleDot(double[] A, double[] B, double[] C){
            double tripleDot = 0;
            // Iterates over C's length, so A and B must be at least as long as C.
            for(int i = 0;i<C.length;i++){
                tripleDot+=A[i]*B[i]*C[i];
            }
            return tripleDot;
        }

        public static void divideInPlace(double[] P,double d){
            for(int i = 0;i<P.length;i++){
                // A divisor of zero is replaced by 1, leaving P unchanged.
                P[i]/=(d==0.0)?1.0:d;
            }
        }

        public static void zero(double[] dx){
            for(int i = 0;i<dx.length;i++){
                dx[i]=0;
            }
        }

	public static void copyPadded(double[] tgt, double src[]){
	    for(int i = 0;i<tgt.length&&i<src.length;i++){
                tgt[i]=src[i];
            }
	    // When tgt is longer than src, the remaining tail is zeroed.
	    for(int i = src.length;i<tgt.length;i++){
                tgt[i]=0;
            }
	}

    }

    public class coordGen {
        public SelectionMolecule mol = null;
        public multiDim coords = null;
        public double[][] dist = null;
        public double[][] adjacent = null;
        public int[] fixedPoints = null;
        public int molsize = 0;
        public int[] sel = null;
        public int[] sel2 = null;
        public boolean[] idistflags = null;
        static final int FLAG_NONE = 0;
        static final int STATE_SINGLE = 1;
        static final int STATE_PAIR = 2;
        static final int FLAG_FOUR = 4;
        public subSpace space = null;

        public coordGen(SelectionMolecule _mol,double[][] _dist,double[][] adjmat,multiDim _coord,int[] _fixedpoints){
            mol = _mol;
            dist = _dist;
            coords = _coord;
            fixedPoints = _fixedpoints;
            adjacent = adjmat;
            checkSizes();
        }

        boolean checkSizes(){
            if(mol==null||dist==null){
                molsize = 0;
                return false;
            }
            // Uses the smaller of the matrix size and the atom count, so all per-atom arrays stay
            // inside both. A null mol or dist leaves molsize at 0.
            molsize = Math.min(dist.length,mol.getAtomCount());
            return true;
        }

        public void select(int[] point,int[] selpoints){
            if(point==null||selpoints==null) return;
            // An existing space is rebased on the current coords rather than recreated. Only
            // positions whose selpoints entry is 1 are added, up to the shorter of the two arrays.
            if(space==null) space = new subSpace(coords);
            else {
                space.setBasis(coords);
            }
            for (int i = 0; i < selpoints.length&&i<point.length; i++) {
                if(selpoints[i]==1){
                    space.addIndex(point[i]);
                }
            }
            space.buildBasis();
        }

        public void selectAndFinish(int[] point,int[] selpoints){
            select(point,selpoints);
            space.orthogonalize();
        }

        //after selection

        public int[] selectedIndices(){
            // Meaningful only after select has built the space.
            int[] selIndeces=new int[space.count];
            for (int i = 0; i < space.count; i++) {
                selIndeces[i]=space.indices[i];
            }
            return selIndeces;
        }

        /**
         * return with the set of error flags:
         * 1 non-bonded atom too close, 2 bonded distance mismatch,
         * 4 negative weighted distance
         */
        public int classifyAtom(double[] p,int atom0){
            int ret = 0;
            final int maxTello=7;
            // Stops early once all three flag bits (1|2|4 = 7) are set. Only points marked 1 in
            // fixedPoints are compared, and atom0 itself is skipped.
            for (int k = 0; k < molsize&&ret!=maxTello; k++) {
                if(fixedPoints[k]!=1||k==atom0) continue;
                // The squared distance is weighted per axis by coords.getVector(). So dist must
                // hold bonded values on the same weighted, squared scale for the 0.0001 tolerance
                // to apply.
                double ds2=V.weightedSqNorm(V.subtract(p,coords.getRow(k)),coords.getVector());
                if(isConnected(dist,k,atom0)){
                    double dsE = Math.abs(ds2-dist[k][atom0]);
                    if(dsE>0.0001){
                        debug.println(" Distance check mismatch: "+k+" "+atom0+" "+dsE);
                        ret|=2;
                    }
                } else if(ds2<1.0){
                        ret|=1;
                }
                // A weighted squared norm can go below zero only when some weight is negative.
                if(ds2<0){
                    ret|=4;

                }
            }
            return ret;
        }


        /**
         * allocates enough space for generating a new conformer
         * @return true if success
         */
        boolean allocate(){
            // On failure the earlier sel, sel2 and idistflags arrays are left as they were.
            if(checkSizes()){
		sel = new int[molsize];
		sel2 = new int[molsize];
		idistflags = new boolean[molsize];

                return true;
            } else {
                return false;
            }
        }

    }
}
