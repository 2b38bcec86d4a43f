package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

public class Clean3D extends MarvinModule implements CallbackIface {

    public static class Matrix {
        public double[][] data;
        public int cols;
        public int rows;

        /**
         * Ragged input is padded with zeros up to the widest row.
         */
        public Matrix(double[][] m) {
            rows = m.length;
            cols = 0;
            for (int i = 0; i < rows; ++i) {
                if (m[i].length > cols) {
                    cols = m[i].length;
                }
            }
            data = new double[rows][cols];
            for (int i = 0; i < rows; ++i) {
                for (int j = 0; j < m[i].length; ++j) {
                    data[i][j] = m[i][j];
                }
            }
        }
    }

    public static class subSpace {
        public multiDim basis = null;
        public multiDim vectors = null;
        public multiDim orthogonal = null;

        public int[] indices = null;
        public int count = 0;

        void allocate() {
            basis = new multiDim();
            vectors = new multiDim();
            indices = new int[100];
        }

        public subSpace() {
            allocate();
        }

        public subSpace(multiDim newBasis) {
            if (newBasis != null) {
                basis = newBasis;
                vectors = new multiDim(basis.rowCapacity, basis.colCapacity);
                indices = new int[newBasis.rowCapacity];
            }
        }

        void setVectors(multiDim v) {
            vectors = v;
        }

        public void clear() {
            if (vectors == null) {
                allocate();
            }
            count = 0;
            vectors.clear();
        }

        public void setBasis(multiDim b) {
            // clear() may call allocate(), which replaces basis, so b must be assigned afterwards
            // to survive.
            clear();
            count = 0;
            basis = b;
        }

        public void addIndex(final int index) {
            if (indices == null) {
                allocate();
            }
            if (count == indices.length) {
                // The array grows to 10 plus twice the old length, e.g. from 100 to 210.
                int[] tmp = new int[10 + indices.length * 2];
                for (int i = 0; i < count; ++i) {
                    tmp[i] = indices[i];
                }
                indices = tmp;
            }
            indices[count++] = index;
        }

        public void buildBasis() {
            if (basis == null) {
                allocate();
            }
            basis.buildBasis(vectors, indices, count);
        }

        public void addAndBuild(int i) {
            addIndex(i);
            buildBasis();
        }

        /**
         * Each unit axis is tried in turn, and what remains after projecting out vectors is kept.
         * Remainders whose norm() value is at most 1e-4 are dropped.
         */
        public void orthogonalize() {
            if (vectors == null) return;
            if (orthogonal == null) {
                int maxRow, maxCol;
                if (basis != null) {
                    maxRow = basis.rowCapacity;
                    maxCol = basis.colCapacity;
                } else {
                    maxRow = vectors.rowCapacity;
                    maxCol = vectors.colCapacity;
                }
                orthogonal = new multiDim(maxRow, maxCol);
            } else {
                orthogonal.clear();
            }
            orthogonal.setVector(vectors.getVector());
            int orthoCount = 0;
            double[] ortho = new double[vectors.cols];
            for (int i = 0; i < vectors.cols; ++i) {
                V.zero(ortho);
                ortho[i] = 1.0;
                vectors.projectCoefficients(ortho);
                if (Math.abs(vectors.norm(ortho)) > 1.0E-4) {
                    vectors.normalize(ortho);
                    boolean addOrtho = true;
                    // A candidate equal to a kept row, or to its negation, within 1e-4 per
                    // component, is skipped.
                    for (int j = 0; j < orthoCount && addOrtho; ++j) {
                        if (multiDim.isZero(V.subtract(ortho, orthogonal.getRow(j)))) {
                            addOrtho = false;
                        } else if (multiDim.isZero(V.add(ortho, orthogonal.getRow(j)))) {
                            addOrtho = false;
                        }
                    }
                    if (addOrtho) {
                        orthogonal.setRow(orthoCount, ortho);
                        ++orthoCount;
                    }
                }
            }
        }
    }

    /**
     * Rows are stored row-major in data with stride colCapacity, followed by one vector of
     * colCapacity entries at offset. Indices passed to the sizing methods are zero-based.
     */
    public static class multiDim {

        int colCapacity = 0;
        int rowCapacity = 0;
        int offset = 0;

        double[] data = null;
        int rows = 0;
        int cols = 0;

        boolean expandable = false;

        public void setExpandable(boolean e) {
            expandable = e;
        }

        /**
         * This never shrinks below the current rows and cols. It copies rows using the old stride
         * before colCapacity switches to the new one.
         */
        void ensureCapacity(int newCols, int newRows) {
            if (newCols < cols) {
                newCols = cols;
            }
            if (newRows < rows) {
                newRows = rows;
            }

            if (newCols > colCapacity || newRows > rowCapacity) {
                // the extra row after the matrix rows holds the vector
                double[] newData = new double[(newRows + 1) * newCols];
                int oldOffset = offset;
                offset = newCols * newRows;
                for (int i = 0; i < cols; ++i) {
                    newData[offset + i] = data[oldOffset + i];

                    for (int j = 0; j < rows; ++j) {
                        newData[i + j * newCols] = data[i + j * colCapacity];
                    }
                }
                colCapacity = newCols;
                rowCapacity = newRows;
                data = newData;
            }
        }

        /**
         * An index of -1 leaves that dimension unchanged. Growth is to index+1, doubled when
         * expandable: with colCapacity 3, index 3 gives 4, or 8 if expandable.
         */
        void ensureSize(int newCols, int newRows) {
            if (newCols >= colCapacity || newRows >= rowCapacity) {
                ensureCapacity((newCols >= colCapacity ? (newCols + 1) * (expandable ? 2 : 1) : colCapacity), (newRows >= rowCapacity ? (newRows + 1) * (expandable ? 2 : 1) : rowCapacity));
            }
            if (newCols >= cols) {
                for (int i = cols; i <= newCols; ++i) {
                    // New vector components start at 1.0, so after clear() a regrown vector reads
                    // as ones, not stale values.
                    data[offset + i] = 1.0;
                }
                cols = newCols + 1;
            }
            if (newRows >= rows) {
                rows = newRows + 1;
            }
        }

        public int getRows() {
            return rows;
        }

        public int getCols() {
            return cols;
        }

        /**
         * Reading past the end grows cols as a side effect.
         */
        public double getComponent(int i) {
            ensureSize(i, -1);
            return data[offset + i];
        }

        public double[] getVector() {
            double[] newVec = new double[cols];
            for (int i = 0; i < cols; ++i) {
                newVec[i] = data[offset + i];
            }

            return newVec;
        }

        public void setVector(double[] vec) {
            ensureSize(vec.length - 1, -1);
            for (int i = 0; i < vec.length; ++i) {
                data[offset + i] = vec[i];
            }
            for (int i = vec.length; i < cols; ++i) {
                data[offset + i] = 1.0;
            }
        }

        public void setComponent(int i, double value) {
            ensureSize(i, -1);
            data[offset + i] = value;
        }

        public void setValue(int row, int col, double value) {
            ensureSize(col, row);
            data[row * colCapacity + col] = value;
        }

        public void setRow(int row, double[] vec) {
            ensureSize(vec.length - 1, row);
            for (int i = 0; i < vec.length; ++i) {
                data[colCapacity * row + i] = vec[i];
            }
            for (int i = vec.length; i < cols; ++i) {
                data[colCapacity * row + i] = 0.0;
            }
        }

        public void clearRow(int row) {
            ensureSize(0, row);
            for (int i = 0; i < cols; ++i) {
                data[colCapacity * row + i] = 0.0;
            }
        }

        public double[][] toMatrix() {
            double[][] m2 = new double[rows][cols];

            for (int i = 0; i < rows; ++i) {
                for (int j = 0; j < cols; ++j) {
                    m2[i][j] = data[i * colCapacity + j];
                }
            }
            return m2;
        }

        /**
         * Out-of-range reads return zeros and, unlike the setters, never grow the matrix.
         */
        public double[] getRow(int i) {
            double[] v = new double[cols];
            if (i >= rows || i < 0) return v;
            for (int j = 0; j < cols; ++j) {
                v[j] = data[i * colCapacity + j];
            }
            return v;
        }

        public double getValue(int row, int col) {
            if (row >= rows || row < 0 || col >= cols || col < 0) return 0.0;
            return data[row * colCapacity + col];
        }

        public void debugPrint(debugPrintout out) {
            out.printMatrixWithHeader(toMatrix(), getVector());
        }

        public multiDim(int maxRows, int maxCols) {
            rows = 0;
            cols = 0;
            ensureCapacity(maxCols, maxRows);
        }

        public multiDim() {
            rows = 0;
            cols = 0;
        }

        /**
         * The column count is the widest of vec and the rows. Short rows, and vector entries past
         * vec.length, stay zero. With no columns at all the object stays unallocated.
         */
        public multiDim(double[][] m, double[] vec) {
            int newRows = m.length;
            int newCols = vec.length;
            for (int i = 0; i < newRows; ++i) {
                if (m[i].length > newCols) {
                    newCols = m[i].length;
                }
            }
            if (newCols == 0) {
                return;
            }
            if (newRows > rowCapacity || newCols > colCapacity) {
                rows = 0;
                cols = 0;
                ensureCapacity(newCols, newRows);
            }
            rows = newRows;
            cols = newCols;
            for (int i = 0; i < vec.length; ++i) {
                data[offset + i] = vec[i];
            }
            for (int i = 0; i < m.length; ++i) {
                for (int j = 0; j < m[i].length; ++j) {
                    data[i * colCapacity + j] = m[i][j];
                }
            }
        }

        /**
         * This appends one column, sets its vector component to 1.0 and returns its index. With
         * cols 3 it returns 3 and cols becomes 4.
         */
        public int getLastIndex() {
            ensureSize(cols, -1);
            return cols - 1;
        }

        public void trim() {
        }

        /**
         * Each row's coefficient is taken after the earlier rows' V.subtractInto step on vec, so
         * row order changes the result.
         */
        public double[] projectCoefficients(double[] vec) {
            double[] result = new double[rows];
            for (int i = 0; i < rows; ++i) {
                double f = V.tripleDotMin(vec, getRow(i), getVector());
                // The coefficient's sign is flipped when the row's own V.tripleDotMin value is
                // negative.
                if (V.tripleDotMin(getRow(i), getRow(i), getVector()) < 0) {
                    f *= -1.0;
                }
                result[i] = f;
                V.subtractInto(vec, V.scale(f, getRow(i)));
            }
            return result;
        }

        public double norm(double[] vec) {
            if (vec == null || vec.length <= 0) return 0.0;
            return V.weightedSqNorm(vec, getVector());
        }

        public void normalize(double[] vec) {
            if (vec == null || vec.length <= 0) return;
            double norm = Math.sqrt(Math.abs(norm(vec)));
            // When the root is 1e-4 or below, the vector is set to zeros instead of being divided.
            double recip = (Math.abs(norm) > 1.0E-4 ? 1.0 / norm : 0);
            for (int i = 0; i < vec.length; ++i) {
                vec[i] *= recip;
            }
        }

        public multiDim createEmpty() {
            return new multiDim();
        }

        /**
         * Only the used rows and columns are zeroed. Capacity and the vector storage are kept.
         */
        public void clear() {
            for (int i = 0; i < rows; ++i) {
                for (int j = 0; j < cols; ++j) {
                    data[colCapacity * i + j] = 0.0;
                }
            }

            cols = 0;
            rows = 0;
        }

        /**
         * This computes vec times the matrix. Entries of vec past the last row contribute nothing.
         */
        public double[] transformVector(double[] vec) {
// vec is in std cs; result size = matrix.cols
            double[] retval = new double[cols];
            for (int i = 0; i < vec.length; ++i) {
                for (int j = 0; j < retval.length; ++j) {
                    retval[j] += vec[i] * getValue(i, j);
                }
            }
            return retval;
        }

        /**
         * The result goes into bVectors, using this object's rows as points and its vector as the
         * mask. With fewer than two indices bVectors gets only the mask. indices[0] is read even
         * when count is 0.
         */
        public void buildBasis(final multiDim bVectors, int[] indices, int count) {
            bVectors.clear();

            int vSize = cols;
            double[] v0 = getRow(indices[0]);
            double[] vMask = getVector();

            bVectors.setVector(vMask);
            if (count < 2) return;

            // difference vectors relative to the first selected row
            double[][] gms = new double[count - 1][vSize];
            for (int i = 1; i < count; ++i) {
                gms[i - 1] = V.subtract(getRow(indices[i]), v0);
            }

            final int rank = count - 1;
            // gram matrix of the difference vectors
            double[][] g = new double[rank][rank];
            for (int i = 0; i < rank; ++i) {
                double[] vi = gms[i];
                for (int j = 0; j < rank; ++j) {
                    double[] vj = gms[j];
                    g[i][j] = V.tripleDotMin(vi, vj, vMask);
                }
            }

            final Matrix m = new Matrix(g);
            final JacobiTransformation jt = new JacobiTransformation(m);
            final double[] evs = jt.eigenvalues;
            final double[][] eigenvectors = jt.eigenvectors;

            // each eigenvector with a nonzero eigenvalue gives one normalized basis vector
            int nbVec = 0;
            for (int i = 0; i < rank; ++i) {
                if (Math.abs(evs[i]) > 1.0E-4) ++nbVec;
            }
            int k = 0;
            // Near-zero eigenvalues are skipped, so coincident or dependent points add no row.
            // Each kept eigenvector combines the differences and is divided by the square root of
            // its eigenvalue. A single difference whose gram entry is 4 yields that difference
            // times 0.5.
            for (int i = 0; i < rank; ++i) {
                if (Math.abs(evs[i]) > 1.0E-4) {
                    double[] vec = new double[vSize];
                    for (int j = 0; j < rank; ++j) {
                        vec = V.add(vec, V.scale(eigenvectors[j][i], gms[j]));
                    }
                    bVectors.setRow(k, V.scale(1.0 / Math.sqrt(Math.abs(evs[i])), vec));
                    ++k;
                }
            }
        }

        /**
         * toMatrix() leaves out the mask vector, so only the basis rows come back.
         */
        public double[][] buildBasisMatrix(int[] indices) {
            final multiDim m = new multiDim(2 + indices.length, 2 + colCapacity);
            buildBasis(m, indices, indices.length);
            return m.toMatrix();
        }

        /**
         * Null and empty arrays count as zero.
         */
        public static boolean isZero(final double[] m) {
            if (m != null) {
                for (int i = 0; i < m.length; ++i) {
                    if (Math.abs(m[i]) > 1.0E-4) return false;
                }
            }
            return true;
        }
    }

}
