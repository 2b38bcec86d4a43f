package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.SelectionMolecule;
import java.util.BitSet;

public class Clean3D extends MarvinModule implements CallbackIface 
{
    boolean DOOPTIMIZE = true;
    boolean KILLOVERDIM = false;
    SelectionMolecule molfrag;

    debugPrintout debug = new debugPrintout();

    /**
     * Dense matrix handed to JacobiTransformation. Ragged input rows are padded with zeros up to
     * the longest row, and an empty input gives a 0x0 matrix.
     */
    public static class Matrix
    {
        // matrix data stored in a double 2D arry
        public double[][] data;  
        // number of rows
        public int rows;         
        // number of columns
        public int cols;         

        // creates a new Matrix object
        public Matrix(double[][] dt)
        {
            rows = dt.length;
            cols = 0;
            for (int i = 0; i < rows; i++) if (dt[i].length > cols) cols = dt[i].length;
            data = new double[rows][cols];
            
            // Values are copied, so later changes to dt do not reach data.
            for (int i = 0; i < rows; i++) for (int j = 0; j < dt[ i ].length; j++) data[i][j] = dt[i][j];
        }
        
    }

    /**
     * Only acts when pos holds exactly three neighbours (numatom 4); in every other case it
     * returns true. It also returns true when the centre atom's parity flag is neither 16 nor 32.
     */
    boolean chkWayToGo( double[][] in, double[] inS, int atom, double[] cis_1, double[] cis_2, int[] pos, int[][] distsqrMat, int[][] dirPartConn )
    {
        debug.println( "Enter chkWayToGo" );

        int      i, j, parity, chkres, center, centerAtom;
        double[][] dbp;
        boolean  flag;

        boolean  retval = true;
        boolean  first;
        double[] scratch1;
        int[]    newpos;
        int      numatom;

        numatom = pos.length + 1;
        center  = 0;

        debug.println( "Number of atoms: "+ numatom );

        if( numatom == 4 ) 
        {
            // Slot 4 stays -1 unless the centre atom has a fourth neighbour that is not already
            // listed.
            newpos = new int[] { pos[ 0 ], pos[ 1 ], pos[ 2 ], atom, -1 };
            dbp    = new double[][] { in[ newpos[ 0 ] ], in[ newpos[ 1 ] ], in[ newpos[ 2 ] ], Vector3D.add( cis_1, cis_2 ) };

            i     = 0; 
            flag  = false;

            // checkIsCenterAtomForParity

            while( i < numatom && ! flag )
            {
                // Picks the first of the four whose distsqrMat entries to all the others are
                // non-negative. If none qualifies, index 0 is used.
                flag = true;
                for( j=0; j<numatom; j++ )
                {
                    if( i != j ) flag = flag && (distsqrMat[ newpos[i] ][ newpos[j] ] >=0);
                }
                if( flag ) center = i;
                i++;
            }

            if( flag ) { debug.println( "Center for parity check found: "+ newpos[ center ] ); } 

            // first converts the stereo pattern to sign pattern 

            centerAtom              = newpos[ center ];
            // The centre is swapped into the last slot of both newpos and dbp. scratch1 then holds
            // the centre's coordinates, which the signed volume below is measured from. dbp only
            // holds row references, so the swap moves no coordinates.
            newpos[ center ]        = newpos[ numatom-1 ];
            newpos[ numatom-1 ]     = centerAtom;
            scratch1      = dbp[ center ];
            dbp[ center ] = dbp[ numatom-1 ];
            dbp[ numatom-1 ]  = scratch1;

            // Only a four-connected centre gets newpos[4]. If several neighbours are missing from
            // newpos, the last one scanned wins.
            if( dirPartConn[ centerAtom ].length == 4 )
            {
                for( i=0; i<dirPartConn[ centerAtom ].length; i++ )
                {
                    flag = false;
                    for( j=0; j<numatom-1; j++ )
                    {
                        flag = flag || (dirPartConn[ centerAtom ][ i ] == newpos[ j ]);
                    }
                    if( !flag ) newpos[ numatom ] = dirPartConn[ centerAtom ][ i ];
                }
            }
            debug.print( " (" );
            for( i=0; i<numatom-1; i++ ) { debug.print( " "+newpos[ i ] ); }
            debug.println( " ) - ( "+ newpos[ numatom-1 ] +" - "+ newpos[ numatom ] +" )" );

            // calculates the wanted sign of the parity

            parity = getParity( molfrag.getAtom( centerAtom ) );
            // Flag 16 is treated as ODD and 32 as EVEN, the same codes chkParity returns, so they
            // can be compared directly.
            if( parity == 32 || parity == 16 )
            {
                if( parity == 16 )
                {
                    debug.println( "Desired parity: ODD" );
                }
                else 
                {
                    debug.println( "Desired parity: EVEN" );
                }
                //then parity check part
                first = (0.0 < Vector3D.dot( Vector3D.subtract( dbp[ 2 ], scratch1 ), 
                    Vector3D.cross(Vector3D.subtract( dbp[ 0 ], scratch1 ), Vector3D.subtract( dbp[ 1 ], scratch1 ) ) ) );
                // first is true when the triple product of dbp[0..2] around the centre is
                // positive, which is reported as EVEN.
                if( first == false ) { debug.println( "Starting parity: ODD" ); }
                else                 { debug.println( "Starting parity: EVEN" ); }

                chkres = chkParity( first, newpos[ numatom ], newpos );

                retval = (parity == chkres);
                if( chkres == 16 ) { debug.println( "Actual parity: ODD" ); }
                else               { debug.println( "Actual parity: EVEN" ); }
            }
            else
            {
                debug.println( "Desired parity: "+ parity );
            }
        }
        return( retval );
    }

    static int getParity(MolAtom a) 
    {
        // Keeps only bits 0x70, so the result is a multiple of 16 from 0 to 112.
        int n = a.getFlags() & 0x70;
        return( n );
    }
    // ----------------------------------------------------------------

    public static int cardinality(BitSet bs) 
    {
        // Walks every allocated bit in bs.size(), so it counts the same bits as
        // BitSet.cardinality().
        int s = 0;
        for (int i = 0; i < bs.size(); i++)
        {
            if (bs.get(i))
            {
                s++;
            }
        }

        return( s );
    }
    // ----------------------------------------------------------------

    public static int[] collectSets(BitSet bs) 
    {
        // Set bit indices in ascending order; an empty set gives an empty array.
        int[] ik = new int[cardinality(bs)];
        int k = 0;
        for (int i = 0; i < bs.size(); i++)
        {
            if (bs.get(i)) ik[k++] = i;
        }
        return( ik );
    }
    // ----------------------------------------------------------------

    int chkParity( boolean first, int fur_add, int[] pos )
    {
        int      i;
        // Returned when two of the four neighbours rank equally, which includes two missing or two
        // plain-hydrogen slots.
        int      parityError = 64;
        int[]    pos_2 = new int[ 4 ];

        pos_2[ 0 ] = pos[ 0 ];
        pos_2[ 1 ] = pos[ 1 ];
        pos_2[ 2 ] = pos[ 2 ];
        pos_2[ 3 ] = fur_add;

        // missing neighbours and plain hydrogens rank last
        for( i=0; i<4; i++ )
        {
            // A plain hydrogen is atno 1 with massno 0. Isotopic hydrogens keep their index and
            // rank normally.
            if( pos_2[ i ] == -1 ) pos_2[ i ] = Integer.MAX_VALUE;
            else if( molfrag.getAtom( pos_2[ i ] ).getAtno() == 1 && molfrag.getAtom( pos_2[ i ] ).getMassno() == 0 ) pos_2[ i ] = Integer.MAX_VALUE;
        }

        // tomb[b] is the number of entries smaller than pos_2[b], that is, its rank from 0 to 3.
        int[] tomb = { 0, 0, 0, 0 };
        int n = 4;
        int l = 0;
        int a;
        int b;

        for( b=0; b<n; b++ ) for( a=0; a<n; a++ )
        {
            if( b != a )
            {
                if( pos_2[ b ] == pos_2[ a ] ) { return( parityError ); }
                if( pos_2[ b ] > pos_2[ a ] ) tomb[ b ]++;
            }
        }

        // Sorts the ranks by swaps, toggling first once per swap, so first is flipped by the
        // permutation's parity. Example: ranks {1,0,2,3} need one swap, so first is flipped once.
        for( a=0; a<n-1; a++ )
        {
            if( tomb[ a ] != a )
            {
                for( b=a+1; b<n; b++ )
                {
                    if( tomb[ b ] == a ) 
                    {
                        first = ! first;
                        l     = tomb[ a ];
                        tomb[ a ] = tomb[ b ];
                        tomb[ b ] = l;
                    }
                }
            }
        }
        if( first ) return( 32 );

        return( 16 );
    }
    // ----------------------------------------------------------------

    double[][][] rearrangeSystem( double[][][] dataIn, int[] dirgmd, int[] part )
    {
        // dataIn[0] holds the points and dataIn[1][0] the per-axis weights scli. On any failed
        // check the same dataIn object is returned unchanged. On success, res[0] holds the new
        // coordinates and res[1][0] the new weights.
        int      i, j, k, the_dim;
        double[][] sajt;
        double[][] outpt;
        double[][] basis;
        double[][] ordered;
        int[]    permu;
        int[]    eigIdx;
        double[] scli;
        double[] medpt;
        double[] t_medpt;
        int      baseNum;
        double[] sqrVx;
        double[][][] res   = new double[ 2 ][ 1 ][ 1 ];

        double[][] in  = dataIn[ 0 ];
        double[] inS   = dataIn[ 1 ][ 0 ];

        scli  = inS;
        the_dim = scli.length;

        if( in.length < 2  ) return( dataIn );

        //--- find the middle, subtract it ---------------------
        t_medpt = new double[ the_dim ];
        // Coordinates are re-expressed about their centroid.
        for( i=0; i<in.length; i++ ) t_medpt = Vector3D.add( in[ i ], t_medpt ); 

        medpt = Vector3D.scale( 1.0/in.length, t_medpt );

        sajt = new double[ in.length ][ the_dim ];

        for( i=0; i<in.length; i++ ) sajt[ i ] = Vector3D.subtract( in[ i ], medpt );

        //--- get basis from the eigenvectors of the Gram matrix ---
        double[][] massive = new double[ in.length ][ in.length ];

        for( i=0; i<in.length; i++ ) for( j=0; j<in.length; j++ )
        {
            massive[i][j] = Vector3D.tripleDotMin( sajt[i], sajt[j], scli );
        }

        Matrix mdt = new Matrix( massive );
        JacobiTransformation jcbt = new JacobiTransformation( mdt );

        double[] the_eigenVal    = jcbt.eigenvalues;
        double[][] the_eigenVect = jcbt.eigenvectors;

        k = 0;
        // Directions with |eigenvalue| <= 1e-4 are dropped as degenerate.
        for( i=0; i<in.length; i++ ) if( Math.abs( the_eigenVal[ i ] ) > 1.0e-4 ) k++;

        basis  = new double[ k ][ the_dim ];
        permu  = new int[ k ];
        eigIdx = new int[ k ];
        j      = 0;

        for( i=0; i<in.length; i++ )
        {
            if( Math.abs( the_eigenVal[ i ] ) > 1.0e-4 ) 
            {
                double[] retvect = new double[ the_dim ];
                for( k=0; k<in.length; k++ )
                {
                    retvect = Vector3D.add( retvect, Vector3D.scale( the_eigenVect[ k ][ i ], sajt[ k ] ) );
                }
                basis[ j ]  = retvect;
                permu[ j ]  = j;
                eigIdx[ j ] = i;

                // The combined vector's weighted square norm must equal its eigenvalue. After
                // scaling by 1/sqrt(|eigenvalue|), that norm becomes +1 or -1; for example
                // eigenvalue -4 gives -4/4 = -1.
                if( Math.abs( Vector3D.weightedSqNorm( retvect, scli ) - the_eigenVal[ i ] ) > 1.0e-4 ) return( dataIn );

                basis[ j ] = Vector3D.scale( 1.0 / Math.sqrt( Math.abs( the_eigenVal[ i ] ) ), basis[ j ] );
                j++;
            }
        }

        //--- chk if they are indeed orthogonalized --------
        if( ! orthogonalityCheck( basis, scli ) ) return( dataIn );

        //--- order the basis by decreasing eigenvalue (bubble sort) ---
        boolean again = true;
        while( again )
        {
            again = false;
            for( i=0; i<j-1; i++ )
            {
                // permu orders the basis by decreasing eigenvalue. The loop below re-verifies that
                // order.
                if( the_eigenVal[ eigIdx[ permu[ i ] ] ] < the_eigenVal[ eigIdx[ permu[ i+1 ] ] ] )
                {
                    k = permu[ i ];
                    permu[ i ] = permu[ i+1 ];
                    permu[ i+1 ] = k;
                    again = true;
                }
            }
        }
        for( i=0; i<j-1; i++ )
        {
            if( the_eigenVal[ eigIdx[ permu[ i ] ] ] < the_eigenVal[ eigIdx[ permu[ i+1 ] ] ] ) return( dataIn );
        }

        int minDim = 3;
        int posNum = 0;
        // Counts directions with a positive eigenvalue.
        for( i=0; i<j; i++ ) if( the_eigenVal[ eigIdx[ permu[ i ] ] ] > 0.0 ) posNum++;

        // positive directions first, padded with zero vectors up to three, then the rest
        ordered = new double[ j + (minDim - posNum > 0 ? minDim - posNum : 0) ][ the_dim ];
        int filled = 0;
        for( i=0; i<posNum; i++ ) ordered[ filled++ ] = basis[ permu[ i ] ];
        // Padding slots take the zero rows allocated at the end of ordered. Those tail slots are
        // later reassigned by reference, so the padding rows stay zero. This guarantees at least
        // three columns for the clipping below.
        for( k=posNum; k<minDim; k++ ) ordered[ filled++ ] = ordered[ j + k - posNum ];
        for( ; i<j; i++ ) ordered[ filled++ ] = basis[ permu[ i ] ];

        baseNum = ordered.length;

        sqrVx   = new double[ baseNum ];
        for( i=0; i<baseNum; i++ )
        {
            sqrVx[ i ] = Vector3D.weightedSqNorm( ordered[ i ], scli );
            // Padding rows have norm 0. Setting it to 1.0 avoids dividing by zero, while real
            // directions keep their +1 or -1.
            if( Math.abs( sqrVx[ i ] ) < 0.5 ) sqrVx[ i ] = 1.0;
        }

        //--- calculate transformed coordinates ----------------
        outpt   = new double[ in.length ][ baseNum ];
        res[0] = outpt;
        res[1][0] = sqrVx;
        for( i=0; i<in.length; i++ )
        {
            double[] vect = Vector3D.subtract( in[ i ], medpt );
            for( j=0; j<baseNum; j++ )
            {
                // Each coordinate is projected and then removed from vect, so the remainder must
                // vanish once all directions are used.
                outpt[i][j] = Vector3D.tripleDotMin( vect, ordered[j], scli ) / sqrVx[ j ];
                vect = Vector3D.subtract( vect, Vector3D.scale( outpt[i][j], ordered[j] ) );
            }
            if( Math.abs( Vector3D.weightedSqNorm( vect, scli ) ) > 1.0e-4 ) return( dataIn );
        }
        //--- make some checks .. ------------------------------

        for( i=0; i<in.length; i++ ) for( j=0; j<in.length; j++ )
        {
            // Every pairwise weighted square distance must survive the change of basis within
            // 1e-4, using sqrVx as the new weights.
            if( Math.abs( Vector3D.weightedSqNorm( Vector3D.subtract( in[ i ], in[ j ] ), scli ) 
                        - Vector3D.weightedSqNorm( Vector3D.subtract( outpt[ i ], outpt[ j ] ), sqrVx ) ) > 1.0e-4 ) 
            {
                debug.error( "ERROR - Jacobi based rearrangement - final distance squares mismatch" );
                return( dataIn );
            }
        }

        // Keeps only the first three columns and their weights. Negative-eigenvalue directions
        // always sit after these, so they are the ones discarded.
        if( ! DOOPTIMIZE || KILLOVERDIM )
        {
            debug.println( "WARNING! KILL OVER-3 DIMENSIONS!" );
            debug.printHeader( " System before clipping:" );
            debug.printSystem( res[ 0 ], res[ 1 ][ 0 ], dirgmd, part );

            debug.endSection();
            sajt         = new double[ outpt.length ][ 3 ];
            double[] tmpS2 = new double[ 3 ];
            res[0] = sajt;
            res[1][0] = tmpS2;
            for( i=0; i<3; i++ )
            {
                tmpS2[ i ] = sqrVx[ i ];
                for( j=0; j<outpt.length; j++ )
                {
                    sajt[j][i] = outpt[j][i];
                 }
            }
        }
        return( res );
    }
    // ----------------------------------------------------------------

    boolean orthogonalityCheck(double A[][], double B[][], double[] arn)
    {
        // Every vector of A must be orthogonal to every vector of B under weights arn. Empty sets
        // pass.
        for( int i=0; i<A.length; i++ ) for( int j=0; j<B.length; j++ )
            if( Math.abs( Vector3D.tripleDotMin( A[ i ], B[ j ], arn ) ) > 1.0e-4 ) return( false );

        return( true );
    } 
    // ----------------------------------------------------------------

    boolean orthogonalityCheck(double A[][], double[] arn)
    {
        // Pairwise orthogonality within A under weights arn; sets with fewer than two vectors
        // pass.
        for( int i=0; i<A.length; i++ )  for( int j=i+1; j<A.length; j++ )
        {
            if( Math.abs( Vector3D.tripleDotMin( A[ i ], A[ j ], arn ) ) > 1.0e-4 ) return( false );
        }
        return( true );
    } 
    // ----------------------------------------------------------------

    double[][] findBaseJacobi( double[][] pos, double[] arn, int[] part )
    {
        // part must be non-empty, because pos[part[0]] is read before the length test. Vectors are
        // measured from that first point.
        int i,j,k;

        //--- find a base -------------------------------------
        int DIM = arn.length;
        double[] pt1 = pos[ part[ 0 ] ];
        double[][] sajt;
        int partks = part.length;

        // With a single point the result is 0x0. On the failures below it is 0xDIM instead.
        if( partks < 2 ) return( new double[ 0 ][ 0 ] );

        sajt = new double[ partks-1 ][ DIM ];
        for( i=1; i<partks; i++ )
        {
            sajt[ i-1 ] = Vector3D.subtract( pos[ part[ i ] ], pt1 );
        }
        double[][] massive = new double[ partks-1 ][ partks-1 ];
        
        for( i=0; i<partks-1; i++ ) for( j=0; j<partks-1; j++ )
        {
            massive[i][j] = Vector3D.tripleDotMin( sajt[i], sajt[j], arn );
        }

        double[][] retval;

        Matrix mdt = new Matrix( massive );
        JacobiTransformation jcbt = new JacobiTransformation( mdt );
        
        double[] the_eigenVal    = jcbt.eigenvalues;
        double[][] the_eigenVect = jcbt.eigenvectors;

        double[][] base;

        k = 0;
        // Same eigenvalue cutoff as in rearrangeSystem: directions with |eigenvalue| <= 1e-4 are
        // dropped.
        for( i=0; i<partks-1; i++ ) if( Math.abs( the_eigenVal[ i ] ) >  1.0e-4 ) k++;

        base  = new double[  k  ][ DIM ];
        j     = 0;

        for( i=0; i<partks-1; i++ )
        {
            if( Math.abs( the_eigenVal[ i ] ) > 1.0e-4 ) 
            {
                base[ j ] = new double[ DIM ];
                for( k=0; k<partks-1; k++ )
                {
                    base[ j ] = Vector3D.add( base[ j ], Vector3D.scale( the_eigenVect[ k ][ i ], sajt[ k ] ) );
                }

                if( Math.abs( Vector3D.weightedSqNorm( base[ j ], arn ) - the_eigenVal[ i ] ) > 1.0e-4 )
                {
                    debug.error( "ERROR: Jacobi based basis generation failed - combined vector length mismatch." );
                    return( new double[ 0 ][ DIM ] );
                }
                base[ j ] = Vector3D.scale( 1.0 / Math.sqrt( Math.abs( the_eigenVal[ i ] ) ), base[ j ] );

                j++;
            }
        }

        //--- chk orthogonality --------------------------
        for( i=0; i<j; i++ ) for( k=i+1; k<j; k++ )
        {
            if( Math.abs( Vector3D.tripleDotMin( base[ i ], base[ k ], arn ) ) > 1.0e-4 )
            {
                debug.error( "ERROR: Jacobi based basis generation failed - basis set not orthogonal." );
                return( new double[ 0 ][ DIM ] );
            }
        }
        retval = base;

        return( retval );
    }
    // ----------------------------------------------------------------

    double[][] findBase( double[][] pos, double[] arn, int[] part )
    {
        // Gram-Schmidt over the offsets from pos[part[0]], taken in the order of part.
        int i,j,k;

        //--- find a base (Gram-Schmidt) ----------------------
        int DIM = arn.length;
        double[][] sajt2 = new double[ 0 ][ DIM ];
        double[] pt1 = pos[ part[ 0 ] ];

        for( i=1; i<part.length; i++ ) 
        {
            double[] seged = Vector3D.subtract( pos[ part[ i ] ], pt1 );

            for( j=0; j<1; j++ )
            {
                double[] retVect2 = new double[ DIM ];

                if( j == 0 ) for( k=0; k<DIM; k++ ) retVect2[ k ] = seged[ k ];
                else         for( k=0; k<DIM; k++ ) retVect2[ k ] = (arn[ k ] < 0.0) ? seged[ k ] : 0.0;

                for( k=0; k<sajt2.length; k++ ) 
                {
                    // The divisor is the stored vector's weighted square norm, which is +1 or -1
                    // after normalisation.
                    retVect2 = Vector3D.subtract( retVect2, Vector3D.scale( Vector3D.tripleDotMin(retVect2,sajt2[k],arn) / 
                                                         Vector3D.tripleDotMin(sajt2[k],sajt2[k],arn), sajt2[k] ) );
                }

                double sqrLength = Vector3D.tripleDotMin( retVect2, retVect2, arn );
                // An offset that lies almost entirely in the span found so far is skipped. The
                // result can therefore have fewer rows than part.length - 1.
                if( Math.abs( sqrLength ) > 1.0e-4 )
                {
                    double[] normed = Vector3D.scale( 1.0 / Math.sqrt( Math.abs( sqrLength ) ), retVect2 );
                    double[][] tmpMat = new double[ sajt2.length+1 ][ DIM ];
                    for( k=0; k<sajt2.length; k++ ) tmpMat[ k ] = sajt2[ k ];
                    tmpMat[ sajt2.length ] = normed;
                    sajt2 = tmpMat;
                }
            }
        }

        return( sajt2 );
    }
    // ----------------------------------------------------------------

    void checkDistances( double[][] sdstSqr, double[][]a, double[] arn )
    {
        // Only reports through debug and changes nothing.
        int      i, j, n;
        double norm;
        double px = 0.0;

        debug.println( "Complete. Now checking the max deviation from original distsq. matrix:" );

        px     = 0.0;
        n = a.length;
        for( i=0; i<n; i++ )
        {
            for( j=i+1; j<n; j++ )
            {
                // A zero entry in sdstSqr means the pair has no target distance. Those pairs are
                // checked separately below.
                if( sdstSqr[i][j] != 0.0 ) 
                {
                    double[] vect = Vector3D.subtract( a[i], a[j] );
                    double sqrLength = Vector3D.tripleDotMin( vect, vect, arn );
                    norm = Math.abs( sqrLength - sdstSqr[i][j] );
                    px   = (norm > px) ? norm : px;
                }
            }
        }
        debug.println( "Maximal deviation from the original matrix: "+ px );
        if( px > 1.0e-8 )
        {
            for( i=0; i<n; i++ )
            {
                for( j=i+1; j<n; j++ )
                {
                    if( sdstSqr[i][j] != 0.0 )
                    {
                        double[] vect = Vector3D.subtract( a[i], a[j] );
                        double sqrLength = Vector3D.tripleDotMin( vect, vect, arn );
                        norm = Math.abs( sqrLength - sdstSqr[i][j] );
                        // The deviation is recomputed the same way as in the first pass, so exact
                        // equality finds the pair or pairs that set px.
                        if( norm == px ) 
                        {
                            debug.println( "   Beetween nodes: "+ i +" "+ j );
                        }
                    }
                }
            }
        }
        for( i=0; i<n; i++ )
        {
            for( j=i+1; j<n; j++ )
            {
                // Pairs with no target distance are only expected to be at least about 1 apart.
                if( sdstSqr[i][j] == 0.0 )
                {
                    double[] vect = Vector3D.subtract( a[i], a[j] );
                    double sqrLength = Vector3D.tripleDotMin( vect, vect, arn );
                    if( sqrLength < 0.9999 )
                    {
                        debug.println( "Metrid too low for "+ i +" - "+ j +" diff is "+ sqrLength );
                    }
                }
            }
        }
    }
    // ----------------------------------------------------------------

    void setDistance( double[][] matrix, int i, int j, double val )
    {
        // Writes both entries so the matrix stays symmetric.
        matrix[ i ][ j ] = val;
        matrix[ j ][ i ] = val;
    }
    // ----------------------------------------------------------------

    public static boolean isConnected( double matrix[][], int a, int b ) 
    { 
        // Entries within 1e-4 of zero count as not connected.
        return( Math.abs( matrix[a][b] ) > 1.0e-4 );     
    } 
    // ----------------------------------------------------------------

    public int[] getConnectedNodes( double dirPartConn[][], int a ) 
    { 
        int i, j;
        int[] retval;

        // num of neighbours for a

        j = 0;
        // Reads column a. The result is in ascending index order.
        for( i=0; i<dirPartConn.length; i++ ) if( dirPartConn[i][a] != 0.0 )
        {
            j++;
        }

        retval = new int[ j ];

        j = 0;
        for( i=0; i<dirPartConn.length; i++ ) if( dirPartConn[i][a] != 0.0 )
        {
            retval[ j ] = i;
            j++;
        }
            
        return( retval );
    } 

    public int[] getConnectedProcessedNodes( double dirPartConn[][], int[] procStatus, int neigh, double[][] minBond ) 
    { 
        // Returns neighbours of neigh whose procStatus is 1, ordered by ascending
        // minBond[i][neigh]. The bubble sort keeps index order for equal values, and with no
        // neighbours it returns an empty array.
        int i, j, k, another;
        int[] retval;
        double[] simpleVect;
        double   dtst;
        
        // num of processed neighbours for neigh

        j = 0;
        for( i=0; i<dirPartConn.length; i++ ) 
        { 
            if( dirPartConn[i][neigh] != 0.0 && procStatus[ i ] == 1 )
            {
                j++;
            }
        }

        retval     = new int[ j ];
        simpleVect = new double[ j ];

        j = 0;
        for( i=0; i<dirPartConn.length; i++ )
        {
            if( dirPartConn[i][neigh] != 0.0 && procStatus[ i ] == 1 )
            {
                retval[ j ] = i; 
                simpleVect[ j ] = minBond[ i ][ neigh ];
                j++;
            }
        }

        //bubble sort
        for( dtst=0.0, i=1, another=j-1; i!=0; another-- )
        {
            for( i=0, j=0; j<another; j++ )
            {
                if( simpleVect[ j ] > simpleVect[ j+1 ] )
                {
                    i = 1;
                    dtst = simpleVect[ j ];
                    simpleVect[j] = simpleVect[ j+1 ];
                    simpleVect[j+1] = dtst;

                    k = retval[ j ];
                    retval[ j ] = retval[ j+1 ];
                    retval[ j+1] = k;
                }
            }
        }
            
        return( retval );
    } 
    // ----------------------------------------------------------------

    double clipMinus( double val ){ return( (val < 0.0 ) ? 0.0 : val ); }
    // ----------------------------------------------------------------

    static double sqr( double val ){ return( val * val ); }
    // ----------------------------------------------------------------

    static double deg2rad( double degr ){ return( degr * Math.PI / 180.0 ); }
    // ----------------------------------------------------------------

    void printHybrydizationStates( SelectionMolecule fragm )
    {
        int HST;

        debug.printHeader( "Hybridization states" );

        String stars;
        // The atom count comes from molfrag, so fragm must have at least as many atoms. Output
        // numbering is 1-based, and codes other than 0, 2, 3 and 4 print nothing.
        int nodeCount = molfrag.getNodeCount();

        for( int a=0; a<nodeCount; a++ )
        {
            HST = fragm.getAtom( a ).getHybridizationState();

            stars = (a+1) +" atom hybr ";

            if( HST == 0 )
            {
                debug.println( stars +" unknown " );
            }                      
            else if( HST == 2 )
            {
                debug.println( stars +" sp1 " );

            }                      
            else if( HST == 3 )
            {
                debug.println( stars +" sp2 " );

            }                      
            else if( HST == 4 )
            {
                debug.println( stars +" sp3 " );

            }                      

        }
        debug.endSection();
    }
    // ----------------------------------------------------------------

}
