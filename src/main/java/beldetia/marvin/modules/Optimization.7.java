package beldetia.marvin.modules;

import java.util.BitSet;

class Optimization {

    static final int FLAG_ONE = 1;

    boolean verbose = true;

    boolean enabled = true;

    public int index = -1;

    double[] values;

    public static class workingSpace {
        /**
         * The pool is shared by every instance. Slices are never returned: poolUsed only grows
         * until a negative size replaces the pool.
         */
        public static double[] pool = null;

        public static int poolSize = 0;
        public static int poolUsed = 0;

        public double[] array = null;
        public int offset = -1;

        /**
         * A negative size replaces the pool with -size doubles and empties it. A non-negative size
         * takes a zeroed slice of the pool, or a private array when no pool exists or the slice
         * would pass poolSize. For example, with poolSize 100 and poolUsed 90, a request of 20
         * gets its own array at offset 0.
         */
        public workingSpace(int size) {
            if (size<0) {
                if (pool == null) {
                    pool = new double[-size];
                    poolSize = -size;
                    poolUsed = 0;
                } else {
                    System.err.println("Reallocation is not allowed in workingSpace yet, doing reset.");
                    pool = new double[-size];
                    poolSize = -size;
                    poolUsed = 0;
                }
            } else {
                if ((pool == null) || (poolUsed+size > poolSize)) {
                    array = new double[size];
                    offset = 0;
                } else {
                    offset = poolUsed;
                    array = pool;
                    poolUsed += size;
                    // This keeps a pool slice zeroed, as a freshly allocated array from the other
                    // branch would be.
                    Optimization.fillZero(size, array, offset);
                }
            }
        }
    }

    public interface Sortable {

        boolean isGreater(int i,int j);
        void swap(int i, int j);

    }

    public static class sortEigValVect implements Sortable {

        Matrix m = null;

        public sortEigValVect(Matrix m) {
            this.m  = m;
        }

        public boolean isGreater(int i,int j) {
            return (m.bottom.getElement(i,i) > m.bottom.getElement(j,j));
        }

        /**
         * Swaps diagonal entries i and j of bottom together with rows i and j of left and top, so
         * that pairs stay matched. A temporary row is needed because both rows live in the same
         * array.
         */
        public void swap(int i, int j) {
            double t = m.bottom.getElement(i,i);

            m.bottom.setElement(i,i, m.bottom.getElement(j,j));
            m.bottom.setElement(j,j, t);

            if (m.left!=null) {
                int len = m.left.cols;
                double[] t_col = new double[len];

                copy(len, m.left.data, i*m.left.cols+m.left.offset, t_col, 0);
                copy(len, m.left.data, j*m.left.cols+m.left.offset, m.left.data, i*m.left.cols+m.left.offset);
                copy(len, t_col, 0, m.left.data, j*m.left.cols+m.left.offset);
            }

            if (m.top!=null) {
                int len = m.top.cols;
                double[] t_col = new double[len];

                copy(len, m.top.data, i*m.top.cols+m.top.offset, t_col, 0);
                copy(len, m.top.data, j*m.top.cols+m.top.offset, m.top.data, i*m.top.cols+m.top.offset);
                copy(len, t_col, 0, m.top.data, j*m.top.cols+m.top.offset);
            }
        }

    }

    public static class JacobiTransformation {
        public double[][] elements;
        public Matrix eigenvalues;
        public Matrix eigenvectors;
        public int n;
        public int nrot;

        static final double TOLERANCE = 1E-5;

        public JacobiTransformation(Matrix m) {
            // For a non-square input, n stays 0 and the elements and both result matrices stay
            // null.
            if (m.cols!=m.rows) return;
            n = m.cols;

            elements = toArray(m);

            double b[] = new double[n];
            double z[] = new double[n];

            // Prepare

            if (m.left==null) {
                eigenvectors = new Matrix(n,n);
                eigenvectors.flags.set(5);
                // The results are stored back on m, so sortEigValVect can reorder eigenvalues and
                // vectors together.
                m.left = eigenvectors;
            } else
                eigenvectors = m.left;

            // Only the diagonal is set to 1. A reused m.left keeps its off-diagonal values, and
            // the rotations start from them.
            for (int i=0;i<n;i++)
                eigenvectors.setElement(i,i,1.0);

            if (m.bottom==null) {
                BitSet bs = new BitSet(8);
                bs.set(4);
                eigenvalues = new Matrix(n,n,bs);
                m.bottom = eigenvalues;
            } else
                eigenvalues = m.bottom;

            for (int i=0;i<n;i++) {
                b[i] = elements[i][i];
                eigenvalues.setElement(i,i,b[i]);
            }

            // At most 50 sweeps run. If the off-diagonal sum is still above TOLERANCE after that,
            // the constructor returns the current approximations without any signal.
            for (int i1=1;i1<=50;i1++) {
                double sm = 0.0;

                for (int ip = 0; ip < n-1; ip++)
                    for (int iq = ip+1; iq < n; iq++)
                        sm += Math.abs(elements[ip][iq]);

                if (Math.abs(sm) < TOLERANCE) return;

                double tresh;

                // During the first three sweeps, only elements above 0.2*sm/n^2 are rotated. For
                // example, n=4 and sm=8 give 0.1. Later sweeps rotate any element that is not
                // zero.
                if (i1 < 4)
                    tresh = 0.2 * sm / ( n * n );
                else
                    tresh = 0.0;

                for (int ip = 0; ip < n-1; ip++) {
                    for (int iq = ip+1; iq < n; iq++) {
                        double g = 100.0*Math.abs(elements[ip][iq]);

                        double dip = eigenvalues.getElement(ip,ip);
                        double diq = eigenvalues.getElement(iq,iq);

                        // After the fourth sweep, an element that cannot change either diagonal
                        // entry in double precision, even at 100 times its size, is zeroed without
                        // a rotation.
                        if ((i1>4)&&(Math.abs(dip)+g==Math.abs(dip))&&(Math.abs(diq)+g==Math.abs(diq)))
                            elements[ip][iq] = 0.0;
                        else if (Math.abs(elements[ip][iq])>tresh) {
                            double t;
                            double h = diq-dip;
                            // When h dwarfs the element, t=a/h is used so that theta*theta cannot
                            // overflow.
                            if (Math.abs(h)+g == Math.abs(h)) {
                                t=elements[ip][iq]/h;
                            } else {
                                double theta = 0.5*h/elements[ip][iq];
                                // This is the smaller-magnitude root of t^2+2*theta*t-1=0, which
                                // keeps the rotation angle at or below pi/4.
                                t = 1.0 / ( Math.abs(theta) + Math.sqrt( 1.0 + theta*theta ) );
                                if (theta<0.0) t = -t;
                            }
                            double c = 1.0 / Math.sqrt(1+t*t);
                            double s = t * c;
                            double tau = s / (1.0+c);
                            h = t*elements[ip][iq];
                            // z collects this sweep's diagonal shifts. b absorbs them only at the
                            // end of the sweep, and the diagonal is then reset from b.
                            z[ip]-=h;
                            z[iq]+=h;
                            eigenvalues.setElement(ip,ip,dip-h);
                            eigenvalues.setElement(iq,iq,diq+h);
                            elements[ip][iq] = 0.0;

                            // Only the upper triangle of elements is read. The three ranges split
                            // j so that every pair is addressed with the smaller index first.
                            for (int j = 0  ; j < ip ; j++) rotate(elements,j,ip,j,iq,tau,s);
                            for (int j = ip+1; j < iq ; j++) rotate(elements,ip,j,j,iq,tau,s);
                            for (int j = iq+1; j < n  ; j++) rotate(elements,ip,j,iq,j,tau,s);
                            // Each rotation is accumulated into columns ip and iq of eigenvectors.
                            for (int j = 0  ; j < n  ; j++) rotate(eigenvectors,j,ip,j,iq,tau,s);
                            nrot++;
                        }
                    }
                }

                for (int i=0;i<n;i++) {
                    b[i] += z[i];
                    eigenvalues.setElement(i,i, b[i]);
                    z[i] = 0;
                }
            }
        }

        void rotate(double[][] a, int i, int j, int k, int l, double tau, double s) {
            double g = a[i][j];
            double h = a[k][l];
            a[i][j] = g - s * ( h + g * tau );
            a[k][l] = h + s * ( g - h * tau );
        }

        void rotate(Matrix a, int i, int j, int k, int l, double tau, double s) {
            double g = a.data[a.offset + i*a.cols+j];
            double h = a.data[a.offset + k*a.cols+l];
            a.data[a.offset + i*a.cols+j] = g - s * ( h + g * tau );
            a.data[a.offset + k*a.cols+l] = h + s * ( g - h * tau );
        }

    }

    public static class VectorSet {
        double[][] vectors = null;
        int[] offsets = null;
        int count = 0;
        int dimension = 0;

        Matrix gramMatrix = null;
        Matrix metric = null;

        public BitSet flags = null;

        public static final int BITSET_SIZE = 4;

        public static final int FLAG_CACHED     = 0;
        public static final int FLAG_DIRTY      = 1;

        public static final int FLAG_HAS_METRIC = 2;
        public static final int FLAG_HAS_GRAM   = 3;

        public VectorSet(final int count, final int dimension,
                         double[] data, int offset, BitSet flags, Matrix gram, Matrix metric) {
            init(count,dimension,data,offset,flags, gram, metric);
        }

        public VectorSet(final int count, final int dimension,
                         double[] data, int offset, BitSet flags) {
            init(count, dimension,data,offset,flags, null, null);
        }

        public VectorSet(final int count, final int dimension,
                         double[] data, int offset, Matrix gram) {
            flags = new BitSet(BITSET_SIZE);
            flags.set(FLAG_HAS_GRAM);
            init(count, dimension,data,offset,flags, gram, null);
        }

        public VectorSet(final int count, final int dimension,
                         double[] data, int offset) {
            init(count, dimension,data,offset,null, null, null);
        }

        public VectorSet(final int count, final int dimension, Matrix metric) {
            init(count, dimension,null,0,null, null, metric);
        }

        public VectorSet(final int count, final int dimension) {
            init(count, dimension,null,0,null, null, null);
        }

        public VectorSet(final int count, final int dimension, BitSet flags) {
            init(count, dimension,null, 0, flags, null, null);
        }

        public void init(final int count, final int dimension,
                         double[] data, int offset, BitSet flags, Matrix gram, Matrix metric) {
            workingSpace ws = null;

            this.count = count;
            this.dimension = dimension;

            vectors = new double[count][];
            offsets = new int[count];

            // Without data, the vectors sit contiguously in one block. Vector i starts at
            // offset+i*dimension, so with dimension 3 and offset 10, vector 2 starts at 16.
            if (data == null) {
                ws = new workingSpace(this.count*dimension);
                data = ws.array;
                offset = ws.offset;
            }

            // workingSpace leaves array null only for a negative size, such as an overflowed
            // count*dimension. In that case the process exits with -1.
            if (data != null) {
                for (int i=0;i<this.count;i++) {
                    vectors[i] = data;
                    offsets[i] = offset+i*this.dimension;
                }
            } else
                System.exit(-1);

            if (flags != null)
                this.flags = flags;
            else
                this.flags = new BitSet(BITSET_SIZE);

            // The metric must be set before the Gram matrix, because computeDot checks
            // FLAG_HAS_METRIC while filling it.
            if (metric != null)
                setMetric(metric);

            // A set FLAG_HAS_GRAM with a null gram makes setGram build and fill a new matrix.
            if ((this.flags.get(FLAG_HAS_GRAM))||(gram!=null))
                setGram(gram);

        }

        public void setMetric(Matrix metric) {
            flags.set(FLAG_HAS_METRIC);
            this.metric = metric;
            // The flag is already set when a null metric ends the process with -2.
            if (this.metric==null) {
                System.err.println("Required metric tensor is missing in VectorSet.");
                System.exit(-2);
            }
        }

        public void clearGram() {
            setGram((Matrix)null);
        }

        public void setGram(Matrix gram) {
            flags.set(FLAG_HAS_GRAM);
            gramMatrix = gram;
            if (gramMatrix==null) {
                BitSet bs = new BitSet(8);
                bs.set(2);
                bs.set(1);
                int s = vectors.length;
                gramMatrix = new Matrix(s,s,bs);

                updateGram();
            }
        }

        public void updateGram() {
            updateGramRange(0,count);
        }

        /**
         * A negative n refills the lower triangle. Otherwise every column of row n is refilled.
         */
        public void updateGramRow(int n) {
            if (gramMatrix!=null) {
                if (n<0) {
                    for (int i=0;i<count;i++)
                        for (int j=0;j<=i;j++)
                            gramMatrix.setElement(i,j,computeDot(i,j));
                } else {
                    for (int j=0;j<count;j++)
                        gramMatrix.setElement(n,j,computeDot(n,j));
                }
            } else
                clearGram();
        }

        /**
         * Writes only the lower triangle (j<=i) of rows s0 to s1-1.
         */
        public void updateGramRange(int s0, int s1) {
            if (gramMatrix!=null) {
                for (int i=s0;i<s1;i++)
                    for (int j=0;j<=i;j++)
                        gramMatrix.setElement(i,j,computeDot(i,j));
            } else
                clearGram();
        }

        public void setVector(int i, double[] v) {
            setVector(i,v,0);
        }

        public void setVector(int i, double[] v, int v_offs) {
            // init fills every slot, so sets built through it always copy. Only a null slot takes
            // v by reference.
            if (vectors[i]==null) {
                vectors[i] = v;
                offsets[i] = v_offs;
            } else {
                Optimization.copy(dimension, v, v_offs, vectors[i], offsets[i]);
            }

            // With FLAG_CACHED set, each write also normalizes the stored vector.
            if (flags.get(FLAG_CACHED))
                normalizeVector(i);

            if (flags.get(FLAG_HAS_GRAM))
                updateGramRow(i);
        }

        public double getDot(int i, int j) {
            // The cache is used only when the flag is set and the matrix exists. Otherwise the dot
            // is computed on every call.
            if ((flags.get(FLAG_HAS_GRAM))&&(gramMatrix!=null)) {
                return gramMatrix.getElement(i,j);
            } else {
                if (flags.get(FLAG_HAS_METRIC))
                    return Optimization.dotWithMatrix(dimension, vectors[i],offsets[i],vectors[j],offsets[j],metric);
                else
                    return Optimization.dot(dimension, vectors[i],offsets[i],vectors[j],offsets[j]);
            }
        }

        public double computeDot(int i, int j) {
            if (flags.get(FLAG_HAS_METRIC))
                return Optimization.dotWithMatrix(dimension, vectors[i],offsets[i],vectors[j],offsets[j],metric);
            else
                return Optimization.dot(dimension, vectors[i],offsets[i],vectors[j],offsets[j]);
        }

        // Adds the first j components of v to vector i
        public void scaleInto(int i,int j,double[] v, int v_offs) {

            // A j larger than dimension is clamped to dimension.
            Optimization.add(Math.min(dimension,j),vectors[i],offsets[i],v, v_offs,vectors[i],offsets[i]);

            if (flags.get(FLAG_HAS_GRAM))
                updateGramRow(i);
        }

        public void normalizePair(int i, int j) {
            orthogonalizePair(i, j, 1E-7);
        }

        public void scaleVector(int i, double a) {
            orthogonalizePair(i, i, a);
        }

        public void normalizeVector(int i) {
            orthogonalizePair(i, i, 1E-7);
        }

        public void orthogonalizePair(int i, int j, double tol) {
            if (flags.get(FLAG_HAS_METRIC))
                Optimization.normalize(dimension,vectors[i],offsets[i],vectors[j],offsets[j], metric, tol);
            else
                Optimization.normalize(dimension,vectors[i],offsets[i],vectors[j],offsets[j], null, tol);

            if (flags.get(FLAG_HAS_GRAM))
                updateGramRow(j);
        }

        public void normalizeAll(double tol) {
            // Once FLAG_CACHED is set, this does nothing, and a different tol has no effect.
            if (!flags.get(FLAG_CACHED)) {
                for (int i=0;i<count;i++)
                    orthogonalizePair(i, i, tol);
            }
            flags.set(FLAG_CACHED);
        }

        public void normalize() { normalizeAll(1E-7); }

        public double[] getVector(int i) {
            return getVector(i,1E-7);
        }

        public double[] getVector(int i, double tol) {
            double[] out = new double[this.dimension];
            getVectorInto(i, out, 0, tol);
            return out;
        }

        public void getVectorInto(int i, double[] out, int out_offs, double tol) {
            if (flags.get(FLAG_HAS_METRIC))
                Optimization.normalize(this.dimension, vectors[i],offsets[i], out, out_offs, this.metric, tol);
            else
                Optimization.normalize(this.dimension, vectors[i],offsets[i], out , out_offs, null, tol);
        }

        public void dump(String m) {
            System.err.println(m);
            for (int i=0;i<count;i++) {
                for (int j=0;j<dimension;j++)
                    System.err.print(" "+vectors[i][offsets[i]+j]);
                System.err.println();
            }
        }

    }

    public static class VectorSubSet {
        VectorSet vectorSet = null;
        int size = 0;
        int[] indices = null;

        public VectorSubSet(VectorSet vectorSet, int size, int[] indices) {
            setup(vectorSet,size,indices);
        }

        public VectorSubSet(VectorSet vectorSet, int size) {
            // The indices field is still null here, so setup builds the identity mapping.
            setup(vectorSet,size, indices);
        }

        public void setup(VectorSet vectorSet, int size, int[] indices) {
            this.vectorSet = vectorSet;
            this.size = size;

            if (indices==null) {
                // The array is sized to vectorSet.count. Positions from size onward stay 0 until
                // push fills them.
                indices = new int[this.vectorSet.count];
                for (int i=0;i<this.size;i++)
                    indices[i] = i;
            }
            this.indices = indices;
        }

        /**
         * Writes v at position size. When the subset is full, it drops position 0, shifts the rest
         * left and reuses the dropped slot's storage. For example, full [4,7,9] becomes [7,9,4],
         * and vector 4 receives v.
         */
        public void push(double[] v, int v_offs) {
            int offs = 0;
            if (size==indices.length) {
                offs = indices[offs];
                size--;
                for (int i=0;i<size;i++)
                    indices[i] = indices[i+1];
            } else {
                offs = indices[size];
            }
            indices[size] = offs;

            getVector(size,v,v_offs);
            size++;
        }

        /**
         * When the subset is full, the last slot is recycled. Entries shift right and the freed
         * index moves to position 0, which receives v. For example, full [4,7,9] becomes [9,4,7].
         */
        public void unshift(double[] v, int v_offs) {
            if (size==indices.length)
                size--;

            int offs = indices[size];

            size++;
            for (int i=size-1;i>0;i--)
                indices[i] = indices[i-1];
            indices[0] = offs;
            getVector(0,v,v_offs);
        }

        public void getVector(int i, double[] v, int v_offs) {
            vectorSet.setVector(indices[i],v,v_offs);
        }

        public double dot(int i, int j) {
            return vectorSet.getDot(indices[i],indices[j]);
        }

        public void getScaledVector(int i,int j,double[] v, int v_offs) {
            vectorSet.scaleInto(indices[i],j,v,v_offs);
        }

        /**
         * v.length sets how many components are added, and scaleInto clamps it to dimension.
         */
        public void getVector(int i, double[] v) {
            int t_len = v.length;
            vectorSet.scaleInto(indices[i],t_len,v,0);
        }

        public void normalizePair(int i, int j) {
            orthogonalizePair(indices[i], indices[j], 1E-7);
        }

        public void scaleVector(int i, double a) {
            orthogonalizePair(indices[i], indices[i], a);
        }

        public void normalizeVector(int i) {
            orthogonalizePair(indices[i], indices[i], 1E-7);
        }

        public void orthogonalizePair(int i, int j, double tol) {
            vectorSet.orthogonalizePair(i, i, tol);
        }

        public double[] getVector(int i) {
            return vectorSet.getVector(indices[i], 1E-7);
        }

        public double[] getVector(int i, double tol) {
            return vectorSet.getVector(indices[i], tol);
        }

        public void dump(String m) {
            System.err.println(m);
            for (int i=0;i<size;i++) {
                for (int j=0;j<vectorSet.dimension;j++)
                    System.err.print(" "+vectorSet.vectors[indices[i]][vectorSet.offsets[indices[i]]+j]);
                System.err.println();
            }
        }

    }

    public static class SubSpace {
        VectorSubSet subSet = null; // A set of vectors in a possible remapped order
        VectorSet basis = null;     // A basis in SubSpace

        public BitSet flags = null;

        public static final int BITSET_SIZE = 4;

        public static final int NORMALIZED = 0;
        public static final int ORTHOGONAL = 1;
        public static final int METRIC     = 2;
        public static final int MATRIX     = 3;

        public SubSpace(VectorSubSet subSet) {
            // The one-argument form normalizes and orthogonalizes the basis by default. The
            // two-argument form sets no options.
            flags = new BitSet(BITSET_SIZE);
            flags.set(NORMALIZED);
            flags.set(ORTHOGONAL);
            setup(subSet, null, flags);
        }

        public SubSpace(VectorSubSet subSet, VectorSet basis) {
            setup(subSet, basis, null);
        }

        public void setup(VectorSubSet subSet, VectorSet basis, BitSet flags) {
            this.flags = flags;
            if (this.flags==null) {
                this.flags = new BitSet(BITSET_SIZE);
            }

            this.subSet  = subSet;

            if (basis==null) {
                // The three-argument VectorSet constructor taking a Matrix treats it as a metric,
                // so basis dot products are weighted by the full set's Gram matrix. If that Gram
                // matrix is null, no metric is set and plain dots are used. Basis vectors are
                // coefficient vectors over the set's vectors, with length vectorSet.count.
                this.basis = new VectorSet(this.subSet.size-1, this.subSet.vectorSet.count, this.subSet.vectorSet.gramMatrix);
                if (this.basis.flags.get(METRIC)) {
                }

                // Each basis vector is the difference of two vectors of the subset
                int first = 0;
                for (int i =0; i<this.basis.count;i++) {
                    int j = i+1;
                    if (this.flags.get(METRIC)) first = i;

                    // Basis vector i gets 1 at indices[first] and -1 at indices[i+1]. For indices
                    // [2,5,7], basis 0 is e2-e5 and basis 1 is e2-e7. With the METRIC flag, first
                    // follows i, giving e2-e5 and e5-e7. The other entries rely on storage from
                    // workingSpace being zero.
                    this.basis.vectors[i][this.basis.offsets[i]+this.subSet.indices[j]] = -1.0;
                    this.basis.vectors[i][this.basis.offsets[i]+this.subSet.indices[first]] =  1.0;
                }
            } else this.basis = basis;

            if (this.flags.get(NORMALIZED)) {
                this.basis.normalize();
                this.basis.flags.set(VectorSet.FLAG_CACHED);
            }

            /* Process OPTIONS */
            if (this.flags.get(ORTHOGONAL)) {
                // FLAG_DIRTY is set before the basis is orthonormalized in place with tolerance
                // 1E-4.
                this.basis.flags.set(VectorSet.FLAG_DIRTY);
                orthogonalize();
            } else
            if (this.basis.flags.get(
                    VectorSet.FLAG_CACHED)) {
                for (int i = 0 ; i<this.basis.count ; i++) {
                    this.basis.normalizeVector(i);
                }
            }
        }

        /**
         * Maps coefficients over the basis (basis.count values) first to weights over the set's
         * vectors, then to a full-space vector of the set's dimension. A supplied out is zeroed
         * from out_offs, and a null out gets a new array.
         */
        public double[] toFullSpace(double[] v, int v_offs, double[] out, int out_offs) {
            double[] v_out =  out;

            int dim = subSet.vectorSet.dimension;

            if (v_out==null)
                v_out = new double[dim];
            else
                Optimization.fillZero(dim,v_out,out_offs);

            double[] v_in = new double[basis.dimension];

            for (int i =0;i<basis.count;i++) {
                Optimization.addScaled(basis.dimension,v_in,0, v[v_offs+i], basis.vectors[i], basis.offsets[i], v_in,0);
            }

            for (int i =0;i<basis.dimension;i++) {
                Optimization.addScaled(dim, v_out, out_offs, v_in[i], subSet.vectorSet.vectors[i], subSet.vectorSet.offsets[i], v_out, out_offs);
            }

            return v_out;
        }

        public void orthogonalize() {
            Optimization.orthonormalize(basis, basis, 1E-4);
        }

        public double[] project(double[] v) {
            return project(v,0,null,0);
        }

        public double[] project(double[] v, int v_offs) {
            return project(v,v_offs,null,0);
        }

        /**
         * First dots v with every set vector, then dots those values with each basis coefficient
         * vector. Plain dots are used here, with no metric or Gram matrix.
         */
        public double[] project(double[] v, int v_offs, // v = [d]
                        double[] v_out,           // v_out = [basis.count]
                        int v_out_offs) {
            if (v_out==null)
                v_out = new double[basis.count];

            double[] dots = new double[subSet.vectorSet.count];

            for (int i=0;i<subSet.vectorSet.count;i++) {
                dots[i] = Optimization.dot(subSet.vectorSet.dimension,
                        subSet.vectorSet.vectors[i],
                        subSet.vectorSet.offsets[i],v,v_offs);
            }

            for (int i=0;i<basis.count;i++) {
                v_out[i] = Optimization.dot(basis.dimension, basis.vectors[i],basis.offsets[i],dots,0);
            }

            return v_out;
        }

    }

}
