package beldetia.marvin.modules;

import java.util.BitSet;

class Optimization
{
    static final int FLAG_ONE = 1;

    boolean verbose = true;

    boolean enabled = true;

    static int dimensionLimit = 20;

    double[] wkdouble;

    /**
     * This interface provides a single method which returns a label string
     * for each index of an implementer class
     */
    public static interface SortableGetter
    {
        String getLabel( int i );
    }

    /*****************************************************************************
     * OPERATIONS -- MULTIPLIES
     * ***************************************************************************
     */

    /**
     * Multiplies the rows of A by the columns of B and stores the result in C
     * 
     * @param ma
     *            the first matrix
     * @param mb
     *            the second matrix
     * @param mc
     *            the matrix to write out to
     */
    public static void multiplyTransposeRightInto( Matrix ma, Matrix mb, Matrix mc )
    {
        int nrp = ma.rows;
        int ncb = mb.cols;
        double[] tmpard = new double[ mb.rows ];

        if ( ma.flags.get( 4 ) && ma.flags.get( 0 ) )
        {
            // diagonal A: scale each row of B by the matching diagonal element
            for ( int i = 0; i < ma.cols; i++ )
                scaleInto( mb.cols, mb.elements, mb.offset + mb.rowOffset( i ),
                        ma.getElement( i, i ), mc.elements, mc.offset + mc.rowOffset( i ) );
        }
        else if ( !mc.flags.get( 3 ) && !mc.flags.get( 2 ) )
        {
            for ( int ti = 0; ti < ncb; ti++ )
            {
                // Each column of B is copied once into contiguous storage and reused for every row
                // of A.
                mb.getColumnInto( ti, tmpard, 0 );

                for ( int i = 0; i < nrp; ++i )
                {
                    int aoffset = ma.offset + i * ma.cols;
                    // This indexes ma and mc as dense row-major storage at offset + i * cols and
                    // needs ma.cols >= mb.rows.
                    mc.elements[ mc.offset + i * mc.cols + ti ] = dot( mb.rows,
                            ma.elements, aoffset, tmpard, 0 );
                }
            }
        }
        else if ( mc.flags.get( 3 ) || mc.flags.get( 2 ) )
        {
            // Only entries with i <= ti are computed, about half the dot products.
            mc.flags.set( 1 );

            for ( int ti = 0; ti < ncb; ti++ )
            {
                mb.getColumnInto( ti, tmpard, 0 );

                for ( int i = 0; i <= ti; ++i )
                {
                    int aoffset = ma.offset + i * ma.cols;
                    mc.setElement( i, ti,
                            dot( mb.rows, ma.elements, aoffset, tmpard, 0 ) );
                }
            }
        }
    }

    /**
     * Multiplies the rows of A by the columns of B
     * 
     * @param ma
     *            the first matrix
     * @param mb
     *            the second matrix
     * @param flags
     *            the flags of the result matrix
     * @return matrix result
     */
    public static Matrix multiplyTransposeRight( Matrix ma, Matrix mb,
            BitSet flags )
    {
        int nrp = ma.rows;
        int nrq = mb.cols;
        Matrix mc = new Matrix( nrp, nrq, flags );
        multiplyTransposeRightInto( ma, mb, mc );
        return mc;
    }

    /**
     * Multiplies the rows of A by the columns of B
     * 
     * @param ma
     *            the first matrix
     * @param mb
     *            the second matrix
     * @return matrix result
     */
    public static Matrix multiplyTransposeRight( Matrix ma, Matrix mb )
    {
        BitSet flags = new BitSet( 8 );
        // The result gets bit 0 when either input has it; all other bits start clear.
        if ( ma.flags.get( 0 ) || mb.flags.get( 0 ) )
        {
            flags.set( 0 );
        }
        return multiplyTransposeRight( ma, mb, flags );
    }
    
    /**
     * Multiplies rows of A by rows of B and stores the result in C
     * 
     * @param ma
     *            the first matrix
     * @param mb
     *            the second matrix
     * @param mc
     *            the matrix to write out to
     */
    public static void multiplyInto( Matrix ma, Matrix mb, Matrix mc )
    {
        int nrp = ma.rows;
        int nrq = mb.rows;

        if ( !mc.flags.get( 3 ) && !mc.flags.get( 2 ) )
        {
            for ( int bi = 0; bi < nrq; bi++ )
            {
                for ( int ai = 0; ai < nrp; ai++ )
                {
                    // Entry (bi, ai) is row bi of ma dot row ai of mb.
                    mc.elements[ mc.offset + bi * mc.cols + ai ] = rowDot( ma, bi, mb, ai );
                }
            }
        }
        else if ( mc.flags.get( 3 ) || mc.flags.get( 2 ) )
        {
            // Only entries with ai <= bi are computed.
            mc.flags.set( 1 );
            for ( int bi = 0; bi < nrq; bi++ )
            {
                for ( int ai = 0; ai <= bi; ai++ )
                {
                    mc.setElement( bi, ai, rowDot( ma, bi, mb, ai ) );
                }
            }
        }
    }

    /**
     * Multiplies rows of A by rows of B
     * 
     * @param ma
     *            the first matrix
     * @param mb
     *            the second matrix
     * @param flags
     *            the flags of the result matrix
     */
    public static Matrix multiply( Matrix ma, Matrix mb, BitSet flags )
    {
        int nrp = ma.rows;
        int nrq = mb.rows;
        Matrix mc = new Matrix( nrp, nrq, flags );
        multiplyInto( ma, mb, mc );
        return mc;
    }

    /**
     * Multiplies rows of A by rows of B
     * 
     * @param ma
     *            the first matrix
     * @param mb
     *            the second matrix
     */
    public static Matrix multiply( Matrix ma, Matrix mb )
    {
        BitSet flags = new BitSet( 8 );
        if ( ma.flags.get( 0 ) || mb.flags.get( 0 ) )
        {
            flags.set( 0 );
        }
        return multiply( ma, mb, flags );
    }

    /**
     * Multiplies the columns of A by the rows of B and stores the result in C
     * 
     * @param ma
     *            the first matrix
     * @param mb
     *            the second matrix
     * @param mc
     *            the matrix to write out to
     */
    public static void multiplyTransposeLeftInto( Matrix ma, Matrix mb,
            Matrix mc )
    {
        int nca = ma.cols;
        int ncb = mb.rows;

        double[] tmpar = new double[ ma.rows ];

        if ( !mc.flags.get( 3 ) && !mc.flags.get( 2 ) )
        {
            for ( int ai = 0; ai < nca; ai++ )
            {
                ma.getColumnInto( ai, tmpar, 0 );
                for ( int bi = 0; bi < ncb; ++bi )
                {
                    int boffset = mb.offset + bi * mb.cols;
                    // Entry (ai, bi) is column ai of ma dot row bi of mb, over ma.rows terms.
                    mc.elements[ mc.offset + ai * mc.cols + bi ] = dot( ma.rows, mb.elements, boffset,
                            tmpar, 0 );
                }
            }
        }
        else if ( mc.flags.get( 3 ) || mc.flags.get( 2 ) )
        {
            mc.flags.set( 1 );
            for ( int ai = 0; ai < nca; ai++ )
            {
                ma.getColumnInto( ai, tmpar, 0 );
                for ( int bi = 0; bi <= ai; ++bi )
                {
                    int boffset = mb.offset + bi * mb.cols;
                    mc.setElement( ai, bi, dot( ma.rows, mb.elements, boffset, tmpar, 0 ) );
                }
            }
        }
    }

    /**
     * Multiplies the columns of A by the rows of B
     * 
     * @param ma
     *            the first matrix
     * @param mb
     *            the second matrix
     * @param flags
     *            the flags of the result matrix
     */
    public static Matrix multiplyTransposeLeft( Matrix ma, Matrix mb,
            BitSet flags )
    {
        int nca = ma.cols;
        int ncb = mb.rows;

        Matrix mc = new Matrix( nca, ncb, flags );
        multiplyTransposeLeftInto( ma, mb, mc );
        return mc;
    }

    /**
     * Multiplies the columns of A by the rows of B
     * 
     * @param ma
     *            the first matrix
     * @param mb
     *            the second matrix
     */
    public static Matrix multiplyTransposeLeft( Matrix ma, Matrix mb )
    {
        BitSet flags = new BitSet( 8 );
        if ( ma.flags.get( 0 ) || mb.flags.get( 0 ) )
        {
            flags.set( 0 );
        }
        return multiplyTransposeLeft( ma, mb, flags );
    }

    /**
     * Performs matrix-vector multiplication
     * 
     * @param mat
     *            the first matrix, left multiplied by the vector
     * @param v
     *            the vector (traditionally in x) to right multiply by
     * @param L
     *            the number of vector elements to use
     * @param offset
     *            the starting index of the vector
     * @param w
     *            the vector to write multiplication results into
     * @param r
     *            the starting index to begin writing
     * 
     * @return vector w
     */
    public static double[] multiplyVectorInto( Matrix mat, double[] v, int L,
            int offset, double[] w, int r )
    {
        int M = mat.rows;
        // L is clamped to the column count, so a larger count is harmless.
        L = Math.min( mat.cols, L );

        if ( mat.flags.get( 4 ) )
        {
            multiplyElementwise( L, mat.elements, mat.offset, v, offset, w, r );
            return w;
        }
        if ( mat.flags.get( 2 ) && mat.flags.get( 1 ) )
        {
            // packed lower triangle of a symmetric matrix
            int msize = Math.min( mat.cols, M );
            // w must be zeroed because the packed loop accumulates with +=.
            fillZero( M, w, r );

            // mi walks packed storage in which row i holds i + 1 values: (i, 0) to (i, i - 1),
            // then the diagonal. A 3 x 3 matrix uses 6 entries: (0,0), (1,0), (1,1), (2,0), (2,1),
            // (2,2). Each off-diagonal value serves both (i, j) and (j, i).
            int mi = 0;
            double e;
            for ( int i = 0; i < msize; ++i )
            {
                for ( int j = 0; j < i; j++ )
                {
                    e = mat.elements[ mat.offset + mi++ ];
                    w[ r + i ] += v[ offset + j ] * e;
                    w[ r + j ] += v[ offset + i ] * e;
                }
                e = mat.elements[ mat.offset + mi++ ];
                w[ r + i ] += v[ offset + i ] * e;
            }
        }
        else
        {
            double val = 0.0;

            for ( int i = 0; i < M; ++i )
            {
                val = 0.0;
                if ( mat.flags.get( 0 ) )
                {
                    if ( mat.flags.get( 2 ) || mat.flags.get( 3 ) )
                    {
                        int js = 0;
                        int je = mat.cols;
                        // With bit 1 clear, bit 3 limits row i to columns j >= i; otherwise it is
                        // limited to columns j <= i.
                        if ( !mat.flags.get( 1 ) )
                        {
                            if ( mat.flags.get( 3 ) )
                            {
                                js = i;
                            }
                            else
                            {
                                je = i + 1;
                            }
                        }
                        for ( int j = js; j < je; j++ )
                            val += mat.getElement( i, j ) * v[ offset + j ];
                    }
                    else
                    {
                        // This reads row i as L contiguous values starting at offset + i * cols.
                        val = dot( L, mat.elements, mat.offset + i * mat.cols, v, offset );
                    }
                }
                w[ r + i ] = val;
            }
        }
        return w;
    }

    /**
     * Performs matrix-vector multiplication
     * 
     * @param aa
     *            the first matrix, left multiplied by the vector x
     * @param v
     *            the vector to right multiply by
     * @param offset
     *            the starting index of the vector
     * 
     * @return vector the multiplies result
     */
    public static double[] multiplyVector( Matrix aa, double[] v, int offset )
    {
        double[] w = new double[ aa.rows ];
        return multiplyVectorInto( aa, v, aa.cols, offset, w, 0 );
    }

    /**
     * Performs matrix-vector multiplication
     * 
     * @param aa
     *            the first matrix, left multiplied by the vector x
     * @param v
     *            the vector to right multiply by
     * @param offset
     *            index
     * @param wka
     *            the vector to write into
     * @param wkoffset
     *            index
     * 
     * @return vector the multiplies result
     */
    public static double[] multiplyVector( Matrix aa, double[] v, int offset,
            double[] wka, int wkoffset )
    {
        return multiplyVectorInto( aa, v, aa.cols, offset, wka, wkoffset );
    }

    /**
     * Divides the elements of a by the elements of b, skipping elements of b
     * that are too close to zero
     * 
     * @param n
     *            the number of elements
     * @param a
     *            the dividend vector
     * @param offset0
     *            start index for a
     * @param b
     *            the divisor vector
     * @param offset
     *            start index for b
     * @param w
     *            the vector to write out to, allocated if null
     * @param r
     *            the start index to write to in w
     * @return vector Vectors result
     */
    public static double[] divideElements( int n, double[] a, int offset0,
            double[] b, int offset, double[] w, int r )
    {
        if ( w == null )
        {
            w = new double[ n ];
            r = 0;
        }
        for ( int i = 0; i < n; i++ )
        {
            // Entries whose divisor magnitude is at most 1e-7 are skipped, leaving w unchanged
            // there. When w is a, as in solveVectorInto, those entries stay undivided. In-place
            // use works because index i is read before it is written.
            if ( Math.abs( b[ offset + i ] ) > 1e-7 )
                w[ r + i ] = a[ offset0 + i ] / b[ offset + i ];
        }
        return w;
    }

    /**
     * Solves A*x= b for x where b is a vector
     * 
     * @param aa
     *            the matrix to solve
     * @param b
     *            the vector to for the right side
     * @param N
     *            the starting index of b
     * @return vector x
     */
    public static double[] solveVector( Matrix aa, double[] b, int N )
    {
        double[] retvec = new double[ aa.cols ];
        return solveVectorInto( aa, b, N, retvec, 0 );
    }

    /**
     * Solves A*x= b for x
     * 
     * @param aa
     *            the matrix to solve
     * @param b
     *            the vector to for the right side
     * @param N
     *            the starting index of b
     * @param y
     *            result
     * @param r
     *            index
     * @return vector x
     */
    public static double[] solveVectorInto( Matrix aa, double[] b, int N,
            double[] y, int r )
    {
        if ( !aa.flags.get( 7 ) )
        {
            aa.regularize();
        }
        // c = leftVectors times b, one entry per remaining row. Its first rank entries are divided
        // by the eigenValues storage and then passed through rightVectors.
        double[] c = multiplyVector( aa.leftVectors, b, N );
        c = divideElements( aa.rank, c, 0, aa.eigenValues.elements, aa.eigenValues.offset, c, 0 );
        return applyVectorInto( aa.rightVectors, c, 0, y, r );
    }

    /**
     * Solves the transposed system for x where b is a vector
     * 
     * @param aa
     *            the matrix to solve
     * @param b
     *            the vector to for the right side
     * @param N
     *            the starting index of b
     * @return vector x
     */
    public static double[] solveTransposedVector( Matrix aa, double[] b, int N )
    {
        double[] retvec = new double[ aa.rows ];
        return solveTransposedVectorInto( aa, b, N, retvec, 0 );
    }

    /**
     * Solves the transposed system for x
     * 
     * @param aa
     *            the matrix to solve
     * @param b
     *            the vector to for the right side
     * @param N
     *            the starting index of b
     * @param y
     *            result
     * @param r
     *            index
     * @return vector x
     */
    public static double[] solveTransposedVectorInto( Matrix aa, double[] b,
            int N, double[] y, int r )
    {
        if ( !aa.flags.get( 7 ) )
        {
            aa.regularize();
        }
        // Same as solveVectorInto with the roles of leftVectors and rightVectors swapped.
        double[] c = multiplyVector( aa.rightVectors, b, N );
        c = divideElements( aa.rank, c, 0, aa.eigenValues.elements, aa.eigenValues.offset, c, 0 );
        return applyVectorInto( aa.leftVectors, c, 0, y, r );
    }

    /**
     * Performs matrix-vector multiplication with no offset into Y
     * 
     * @param mat
     *            the first matrix, left multiplied by the vector
     * @param y
     *            the vector (traditionally in x) to right multiply by
     * 
     * @return vector the multiplies result
     */
    public static double[] multiplyVector( Matrix mat, double[] y )
    {
        return multiplyVector( mat, y, 0 );
    }

    /**
     * Applies mat to the vector y
     * 
     * @param mat
     *            the matrix to apply
     * @param y
     *            the vector to apply the matrix to
     * @param offset
     *            the starting index of y
     * 
     * @return vector the result
     */
    public static double[] applyVector( Matrix mat, double[] y, int offset )
    {
        double[] wka = null;
        wka = applyVectorInto( mat, y, offset, wka, 0 );
        return wka;
    }

    /**
     * Applies mat to the vector y, writing into wka
     * 
     * @param mat
     *            the matrix to apply
     * @param y
     *            the vector to apply the matrix to
     * @param offset
     *            the starting index of y
     * @param wka
     *            the vector to write into
     * @param wkoffset
     *            index
     * @return vector the result
     */
    public static double[] applyVectorInto( Matrix mat, double[] y, int offset,
            double[] wka, int wkoffset )
    {
        return multiplyDense( mat.cols, y, offset, mat.rows, mat.elements, mat.offset, wka,
                wkoffset );
    }

    /*****************************************************************************
     * OPERATIONS -- COPIERS
     * ****************************************************************************
     */
    /**
     * The internal matrix copier
     * 
     * @param mat
     *            the matrix to copy
     * @return Matrix the copy
     */
    public static Matrix copyMatrix( Matrix mat )
    {
        Matrix ma = new Matrix( mat.rows, mat.cols, mat.flags );
        copyInto( mat, ma );
        return ma;
    }

    /**
     * Copies the values from mat into to
     * 
     * @param mat
     *            the source matrix
     * @param to
     *            the destination matrix
     */

    public static void copyInto( Matrix mat, Matrix to )
    {
        // Sizes are compared by total element count, not by shape. A mismatch terminates the
        // process with status -1 rather than throwing.
        if ( mat.size == to.size )
        {
            copy( mat.size, mat.elements, mat.offset, to.elements, to.offset );
            // With bit 7 on the source, the destination must already hold eigenValues, leftVectors
            // and rightVectors whose element arrays can take the copies.
            if ( mat.flags.get( 7 ) )
            {
                int offset = 0;
                if ( to.eigenValues != null )
                {
                    offset = to.eigenValues.offset;
                }
                copy( mat.eigenValues.size, mat.eigenValues.elements, mat.eigenValues.offset,
                        to.eigenValues.elements, offset );
                if ( to.leftVectors != null )
                {
                    offset = to.leftVectors.offset;
                }
                copy( mat.leftVectors.size, mat.leftVectors.elements, mat.leftVectors.offset,
                        to.leftVectors.elements, offset );
                if ( to.rightVectors != null )
                {
                    offset = to.rightVectors.offset;
                }
                copy( mat.rightVectors.size, mat.rightVectors.elements, mat.rightVectors.offset,
                        to.rightVectors.elements, offset );
            }
            if ( mat.attached != null )
            {
                int offset = 0;
                if ( to.attached != null )
                {
                    offset = to.attached.offset;
                }
                copy( mat.attached.size, mat.attached.elements, mat.attached.offset,
                        to.attached.elements, offset );
            }
        }
        else
        {
            System.err.println( "Length mismatch in cpMatrix" );
            System.exit( -1 );
        }
    }

    /**
     * Converts the mat to an double[][]
     * 
     * @param mat
     *            the matrix to copy
     * @return double[][] A 2d double array the copy, row major ( i=row, j=col) 
     */
    public static double[][] toArray( Matrix mat )
    {
        double[][] nw = new double[ mat.rows ][ mat.cols ];
        copyToArray( mat, nw );
        return nw;
    }

    /**
     * Converts the mat to a double[][] writing values to newvals
     * 
     * @param mat
     *            the matrix to copy
     * @param newvals
     *            the destination for the values in mat
     */
    public static void copyToArray( Matrix mat, double[][] newvals )
    {
        // Mismatches are only printed, and copying continues using mat's shape.
        if ( mat.rows != newvals.length )
        {
            System.err.println( "Row count mismatch in cpMatrix" );
        }
        for ( int i = 0; i < mat.rows; i++ )
        {
            if ( mat.cols != newvals[ i ].length )
            {
                System.err.println( "Row length mismatch in cpMatrix" );
            }
            for ( int j = 0; j < mat.cols; j++ )
            {
                newvals[ i ][ j ] = mat.getElement( i, j );
            }
        }
    }

    /*****************************************************************************
     * Sorting
     * ***************************************************************************
     */

    /**
     * Truncates the eigen decomposition of aa using its stored tolerance
     * @param aa
     *            the matrix to operate on
     */
    public static void truncateEigen( Matrix aa )
    {
        truncateEigen( aa, aa.tolerance );
    }

    /**
     * Truncates the eigen decomposition of aa to the eigenvalues whose
     * magnitude is larger than tol
     * 
     * @param aa
     *            the matrix to operate on
     * @param tol
     *            the tolerance to truncate by
     */
    public static void truncateEigen( Matrix aa, double tol )
    {
        // Before any decomposition there is nothing to truncate, and rank and tolerance are left
        // unchanged.
        if ( aa.eigenValues == null )
        {
            return;
        }
        // This expects eigenvalues already sorted with large magnitudes first. loop counts the
        // leading entries above tol, and last ends one past the first run of entries at or below
        // tol; only that run is removed. For magnitudes 5, 3, 1e-9, 1e-12 with tol 1e-6: loop = 2,
        // last = 4, two rows are removed from row 2, and rank becomes 2.
        int loop = 0;
        int last = aa.eigenValues.rows;
        for ( int i = 0; i < aa.eigenValues.rows; i++ )
        {
            double val = aa.eigenValues.getElement( i, i );
            if ( Math.abs( val ) > tol )
            {
                // A value above tol that follows the small run stops the scan, so later small
                // values are kept.
                if ( i >= last )
                {
                    break;
                }
                loop++;
            }
            if ( Math.abs( val ) <= tol )
            {
                last = i + 1;
            }
        }
        int range = ( last - loop );

        if ( range > 0 )
        {
            aa.eigenValues.removeRows( loop, range );
            if (aa.leftVectors != null )
                aa.leftVectors.removeRows( loop, range );
            // In the bit 1 path of eigenDecompose, rightVectors is the same Matrix as leftVectors.
            // Removing its rows again would cut it twice.
            if (aa.rightVectors != null && aa.rightVectors != aa.leftVectors)
                aa.rightVectors.removeRows( loop, range );
        }
        // Rank is updated even when nothing was removed.
        aa.rank = aa.eigenValues.rows;
        aa.tolerance = tol;
    }

    /**
     * Performs an eigen decomposition on mat
     * 
     * @param mat
     *            the marix to decompose
     * @param tol
     *            the tolerance to truncate by
     * @param reorthotol
     *            the tolerance for orthagonality
     */
    public static void eigenDecompose( Matrix mat, double tol, double reorthotol )
    {
        // Bit 7 is set at the end of this method, so an already decomposed matrix returns at once
        // with its stored vectors. solveVectorInto tests the same bit.
        if ( mat.flags.get( 7 ) )
        {
            return;
        }

        mat.rank = Math.min( mat.rows, mat.cols );

        int i = 0;
        boolean forcedone = true;
        double mag = 0.0, mag2 = 0.0;
        Matrix tmpMat;

        while ( forcedone )
        {
            if ( mat.flags.get( 1 ) )
            {
                jacobiRotate( mat );
                sortEigen( mat );
                // rightVectors now refers to the very same Matrix as leftVectors.
                mat.rightVectors = mat.leftVectors;
                truncateEigen( mat, tol );
                forcedone = false;
            }
            else
            {
                // decompose the product of the matrix with itself
                BitSet flgs = new BitSet( 8 );
                // With bit 2, multiplyInto computes only entries with column <= row and sets bit 1
                // on the product. Entry (r, c) is row r of mat dot row c of mat, so the product is
                // mat times its transpose, rows x rows in size.
                flgs.set( 2 );
                tmpMat = multiply( mat, mat, flgs );
                jacobiRotate( tmpMat );
                mat.rank = tmpMat.rows;

                // Existing buffers are overwritten through copyInto, which ends the process if
                // sizes differ. A reused leftVectors or eigenValues must therefore already have
                // the product's size.
                if ( mat.leftVectors != null )
                {
                    copyInto( tmpMat.leftVectors, mat.leftVectors );
                }
                else
                {
                    mat.leftVectors = copyMatrix( tmpMat.leftVectors );
                }
                if ( mat.eigenValues != null )
                {
                    copyInto( tmpMat.eigenValues, mat.eigenValues );
                }
                else
                {
                    mat.eigenValues = copyMatrix( tmpMat.eigenValues );
                }
                sortEigen( mat, RICTStep.debugOutput );
                truncateEigen( mat, tol );
                if ( mat.rightVectors != null )
                {
                    multiplyTransposeRightInto( mat.leftVectors, mat, mat.rightVectors );
                }
                else
                {
                    // Row i of rightVectors is row i of leftVectors times mat. Its length is the
                    // square root of the matching product eigenvalue, not 1; for example,
                    // eigenvalue 9 gives a row of length 3.
                    mat.rightVectors = multiplyTransposeRight( mat.leftVectors, mat );
                }
                mat.rightVectors.clearNegligible();
                forcedone = false;
                // Eigenvalues of mat times its transpose are squares, so each is replaced by the
                // root of its magnitude, e.g. 9 becomes 3. The abs covers small negative round-off
                // values.
                if ( mat.rows != mat.cols )
                {
                    for ( i = 0; i < mat.eigenValues.rows; i++ )
                    {
                        mat.eigenValues.setElement( i, i,
                                Math.sqrt( Math.abs( mat.eigenValues.getElement( i, i ) ) ) );
                    }
                }
                else
                {
                    // This stops at the first row whose left-right dot product has magnitude at
                    // most reorthotol. Rows before it have already been rewritten.
                    for ( i = 0; i < mat.leftVectors.rows && !( forcedone ); i++ )
                    {
                        mag = Math.sqrt( Math.abs( mat.eigenValues.getElement( i, i ) ) );
                        mag2 = rowDot( mat.leftVectors, i, mat.rightVectors, i );
                        forcedone = ( !( forcedone ) && Math.abs( mag2 ) <= reorthotol )
                                || ( forcedone );

                        // The sign of the dot product gives the sign of the eigenvalue. For
                        // example, product eigenvalue 4 with mag2 = -1.5 gives -2, and the right
                        // row is negated to match.
                        if ( mag2 < 0.0 )
                        {
                            scaleRow( mat.rightVectors, i, -1.0, mat.rightVectors, i );
                            mag = -mag;
                        }
                        mat.eigenValues.setElement( i, i, mag );
                    }
                }
                // After symmetrize(0) the while loop runs again on the result. Otherwise the loop
                // ends here.
                if ( forcedone )
                {
                    mat.symmetrize( 0 );
                }
                else
                {

                    // The values were replaced by roots and possibly negated, so order and
                    // truncation are recomputed.
                    sortEigen( mat );
                    truncateEigen( mat, tol );
                }
            }
        }
        mat.flags.set( 7 );
        // Only the rows fields are lowered; the element storage keeps its previous size.
        if ( mat.rank != mat.rightVectors.rows || mat.rank != mat.leftVectors.rows )
        {
            int min = Math.min( Math.min( mat.leftVectors.rows, mat.rightVectors.rows ), mat.rank );
            mat.rank = min;
            mat.leftVectors.rows = min;
            mat.rightVectors.rows = min;
        }
    }

    /**
     * (in-place) Sorts the eigenvalues of ma together with its eigenvectors.
     * @param ma
     *            the matrix to sort
     */
    public static void sortEigen( Matrix ma )
    {
        sortEigen( ma, null );
    }

    /**
     * (in-place) Sorts the eigenvalues of ma together with its eigenvectors.
     * @param ma
     *            the matrix to sort
     * @param d
     *            debugPrintout stream for printing sort debug info
     */
    public static void sortEigen( final Matrix ma, Clean3D.debugPrintout d )
    {

        // Missing or empty eigenvalues leave the matrix unchanged.
        if ( ( ma.eigenValues == null ) || ( ma.eigenValues.rows <= 0 ) )
        {
            return;
        }

        sortEigValVect sorter = new sortEigValVect( ma );

        // printDebug:  collect statistics/summary before marking and sort
        if ( d != null && d.enabled )
        {
            d.openTable();
            d.openRow();
            d.printBoldColSpanCell( ( ma.eigenValues.rows - 2 ), "Before sort" );
            d.openRow();

            for ( int i = 0; i < ma.eigenValues.rows - 2; i += 1 )
            {
                d.printCell( "" + Clean3D.debugPrintout.formatDouble( ma.eigenValues.getElement( i, i ) ) );
            }

            d.openRow();

            for ( int i = 0; i < ma.eigenValues.rows - 2; i += 1 )
            {
                d.printCell( "" + Clean3D.debugPrintout.formatDouble( ma.eigenValues.getElement( i + 1, i + 1 ) ) );
            }

            d.openRow();

            for ( int i = 0; i < ma.eigenValues.rows - 2; i += 1 )
            {
                d.printCell( "" + sorter.isGreater( i, i + 1 ) );
            }

            d.openRow();

            for ( int i = 0; i < ma.eigenValues.rows - 2; i += 1 )
            {
                d.printCell( "" + sorter.isGreater( i + 1, i ) );
            }

            d.closeTable();
        }

        // printDebug:  per each qs iteration, collect marks and prev values 
        // for comparison
        if ( d == null || !( d.enabled ) )
        {
            sort( 0, ma.eigenValues.rows - 1, sorter );
        }
        else
        {
            d.beginSection( "Detailed sort debug" );
            // Each index is labelled with its diagonal eigenvalue for the debug trace.
            sort( 0, ma.eigenValues.rows - 1, sorter, d, new SortableGetter()
            {
                private final Matrix  target = ma;

                public String getLabel( int index )
                {
                    return Clean3D.debugPrintout.formatDouble( target.eigenValues
                            .getElement( index, index ) );
                }
            } );
            d.endSection();
        }
        // A failed sort is only reported, to stderr and the debug stream, and the values stay in
        // the order reached.
        if ( !( isSorted( 0, ma.eigenValues.rows - 1, sorter ) ) )
        {
            System.err.println( "ERROR: SORT FAILED" );
            if ( d != null )
            {
                d.error( "SORT FAILED" );
            }
        }

        // printDebug:  collect statistics/summary after marking and sort
        if ( d != null && d.enabled )
        {
            d.openTable();
            d.openRow();
            d.printBoldColSpanCell( ( ma.eigenValues.rows - 2 ), "After sort" );
            d.openRow();

            for ( int i = 0; i < ma.eigenValues.rows - 2; i += 1 )
            {
                d.printCell( "" + Clean3D.debugPrintout.formatDouble( ma.eigenValues.getElement( i, i ) ) );
            }

            d.openRow();

            for ( int i = 0; i < ma.eigenValues.rows - 2; i += 1 )
            {
                d.printCell( "" + Clean3D.debugPrintout.formatDouble( ma.eigenValues.getElement( i + 1, i + 1 ) ) );
            }

            d.openRow();

            for ( int i = 0; i < ma.eigenValues.rows - 2; i += 1 )
            {
                d.printCell( "" + sorter.isGreater( i, i + 1 ) );
            }

            d.openRow();

            for ( int i = 0; i < ma.eigenValues.rows - 2; i += 1 )
            {
                d.printCell( "" + sorter.isGreater( i + 1, i ) );
            }

            d.closeTable();
        }
    }

    /**
     * Jacobi eigenproblem solver.
     *
     * @param mat
     *            the square (symmetric) matrix to find the eigen problem for
     * 
     * Non-square matrices are left untouched. The eigenvalues are written to
     * the diagonal of mat.eigenValues (allocated if missing) and the rotations
     * are accumulated into mat.leftVectors (allocated if missing).
     *
     * 1) sum the absolute values of the off-diagonal elements and stop when
     *    the sum is negligibly small (at most 50 sweeps).
     * 2) in the first three sweeps only elements above a threshold are
     *    rotated.
     * 3) after the 4th sweep an off-diagonal element that is negligible
     *    relative to both corresponding diagonal terms is set to zero.
     * 4) else a jacobi rotation zeroes the element and the change of the
     *    diagonal is accumulated in zm[ ].
     * 5) after each sweep the accumulated changes are added to the diagonal.
     */

    public static void jacobiRotate( Matrix mat )
    {
        // convergence tolerance for the off-diagonal sum
        double eigentol = 1.0e-5;

        int i = 0, j = 0, k = 0, rotateCount = 0;

        if ( mat.cols != mat.rows )
        {
            return;
        }

        int nwk = mat.cols;
        // Only entries above the diagonal of this copy are read, so the matrix is treated as
        // symmetric from its upper triangle. mat.elements itself is not modified by the rotations.
        double[][] ap = toArray( mat );

        double[] d = new double[ nwk ];
        double[] zm = new double[ nwk ];

        double t = 0.0, theta = 0.0, h = 0.0, g = 0.0, threshold = 0.0, tau = 0.0, sm = 0.0, s = 0.0, c = 0.0;

        Matrix u;
        if ( mat.leftVectors == null )
        {
            u = new Matrix( nwk, nwk );
            u.flags.set( 5 );
            mat.leftVectors = u;
        }
        else
        {
            u = mat.leftVectors;
        }

        for ( i = 0; i < nwk; i++ )
        {
            u.setElement( i, i, 1.0 );
        }

        Matrix v;
        if ( mat.eigenValues == null )
        {
            BitSet bs = new BitSet( 8 );
            bs.set( 4 );
            v = new Matrix( nwk, nwk, bs );
            mat.eigenValues = v;
        }
        else
        {
            v = mat.eigenValues;
        }

        for ( i = 0; i < nwk; i++ )
        {
            d[ i ] = ap[ i ][ i ];
            v.setElement( i, i, d[ i ] );
        }

        // There are at most 50 sweeps. If the off-diagonal sum is still at or above eigentol after
        // the last one, the method ends with the current values and gives no sign of it.
        for ( k = 1; k <= 50; k++ )
        {
            sm = 0.0;
            for ( i = 0; i < nwk - 1; i++ )
            {
                for ( j = i + 1; j < nwk; j++ )
                {
                    sm += Math.abs( ap[ i ][ j ] );
                }
            }

            // eigentol is absolute, so a matrix with large entries needs relatively tighter
            // convergence than one with small entries.
            if ( Math.abs( sm ) < eigentol )
            {
                return;
            }

            if ( k < 4 )
            {
                // Sweeps 1 to 3 rotate only elements above 0.2 * sm / (n * n). For example, n = 4
                // and sm = 8 give 0.1. From sweep 4 the threshold is 0, so every non-zero element
                // qualifies.
                threshold = 0.2 * sm / ( nwk * nwk );
            }
            else
            {
                threshold = 0.0;
            }

            for ( i = 0; i < nwk - 1; i++ )
            {
                for ( j = i + 1; j < nwk; j++ )
                {
                    g = 100.0 * Math.abs( ap[ i ][ j ] );
                    double aii = v.getElement( i, i );
                    double ajj = v.getElement( j, j );

                    // From the fifth sweep on, an element whose hundredfold magnitude is lost when
                    // added to both diagonal magnitudes is zeroed without a rotation. These are
                    // exact floating-point equality tests, not tolerances.
                    if ( k > 4 && Math.abs( aii ) + g == Math.abs( aii )
                            && Math.abs( ajj ) + g == Math.abs( ajj ) )
                    {
                        ap[ i ][ j ] = 0.0;
                    }
                    else if ( Math.abs( ap[ i ][ j ] ) > threshold )
                    {
                        h = ajj - aii;
                        // When h is so large that adding 100 * |a_ij| leaves it unchanged in
                        // double precision, theta * theta would overflow or swamp the 1.0. So t is
                        // taken directly as a_ij / h, the small-angle limit.
                        if ( Math.abs( h ) + g == Math.abs( h ) )
                        {
                            t = ( ap[ i ][ j ] ) / h;
                        }
                        else
                        {
                            theta = 0.5 * h / ap[ i ][ j ];
                            // t is the smaller-magnitude root of t * t + 2 * theta * t - 1 = 0, so
                            // |t| <= 1 and the rotation angle never exceeds 45 degrees. For
                            // example, theta = 0.75 gives t = 1 / (0.75 + 1.25) = 0.5.
                            t = 1.0 / ( Math.abs( theta ) + Math.sqrt( 1.0 + theta
                                    * theta ) );
                            if ( theta < 0.0 )
                            {
                                t = -t;
                            }
                        }

                        c = 1.0 / ( Math.sqrt( 1.0 + t * t ) );
                        s = t * c;
                        tau = s / ( 1.0 + c );

                        // h = t * a_ij is the change this rotation makes to the two diagonal
                        // terms. a_ii falls by h and a_jj rises by h, so their sum stays constant.
                        h = t * ( ap[ i ][ j ] );
                        zm[ i ] -= h;
                        zm[ j ] += h;
                        v.setElement( i, i, aii - h );
                        v.setElement( j, j, ajj + h );
                        ap[ i ][ j ] = 0.0;

                        // These three loops touch only index pairs with row < column, so ap is
                        // kept as an upper triangle. Its diagonal and lower triangle are never
                        // read after the copy into d; the current diagonal lives in v.
                        for ( int _i = 0; _i < i; _i++ )
                        {
                            applyRotation( ap, _i, i, _i, j, tau, s );
                        }

                        for ( int _j = i + 1; _j < j; _j++ )
                        {
                            applyRotation( ap, i, _j, _j, j, tau, s );
                        }

                        for ( int _j = j + 1; _j < nwk; _j++ )
                        {
                            applyRotation( ap, i, _j, j, _j, tau, s );
                        }

                        for ( int _j = 0; _j < nwk; _j++ )
                        {
                            // The same rotation is applied across the whole of rows i and j of u.
                            // The eigenvectors therefore build up as rows of leftVectors, which is
                            // how eigenDecompose reads them with rowDot.
                            applyRotation( u, i, _j, j, _j, tau, s );
                        }

                        rotateCount++;
                    }
                }
            }
            // d still holds the diagonal from the start of the sweep, and zm holds the sum of its
            // changes. d + zm reproduces the running values in v with less accumulated rounding.
            // zm must be cleared before the next sweep.
            for ( i = 0; i < nwk; i++ )
            {
                d[ i ] += zm[ i ];
                v.setElement( i, i, d[ i ] );
                zm[ i ] = 0.0;
            }

        }

        return;
    }

    static void applyRotation( double[][] arr, int i, int j, int k, int l,
             double tau,  double s )
    {
         double val1 = arr[ i ][ j ];
         double val2 = arr[ k ][ l ];
        // With tau = s / (1 + c) and s * tau = 1 - c, the first update equals c * val1 - s * val2
        // and the second equals s * val1 + c * val2. Written as small corrections to the old
        // values, it loses less precision than multiplying by c when the angle is small.
        arr[ i ][ j ] = ( val1 ) - s * ( val2 + val1 * tau );
        arr[ k ][ l ] = ( val2 ) + s * ( val1 - val2 * tau );
    }
}
