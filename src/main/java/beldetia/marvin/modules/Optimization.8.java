package beldetia.marvin.modules;

import java.util.BitSet;

class Optimization  {

    public static interface FunctionOptimization {

        public static final int FLAG_ENERGY = 0;
        public static final int FLAG_GRADIENT = 1;
        public static final int FLAG_HESSIAN = 2;
        public static final int FLAG_DEBUG = 3;

        public int dimension();

        public Clean3D.debugPrintout getLog();

        //default energy method evaluate must be defined
        public double evaluate(BitSet flags);

        public double evaluateAlong(double alpha, double[] direction);

        // main initial values
	public double[] getInitialValues();

	// main evaluation of the first derivative of the function to optimize
	public double[] getGradient();

        public double directionalDerivative(double alpha, double[] direction);

    }

    public static class workingSpace {

        /**
         * This is static, so one pool and its usage counters are shared by every workingSpace and
         * every pooled Matrix.
         */
        public static double[] pool = null;
        public static int poolSize = 0;
        public static int poolUsed = 0;

        public double[] array = null;
        public int offset = -1;

        /**
         * A negative size (re)creates the shared pool with -size doubles and leaves this instance
         * with array null and offset -1. A non-negative size takes the next slice of the pool when
         * it fits, otherwise a private array at offset 0.
         */
        public workingSpace(int size) {

            // init pool
            if (size < 0) {
                if (pool == null) {
                    pool = new double[-size];
                    poolSize = -size;
                    poolUsed = 0;
                } else {
                    // The new pool replaces the old one. Slices handed out earlier keep their
                    // reference to the previous array, so they still work but no longer count
                    // against poolUsed.
                    System.err.println("Reallocation is not allowed in workingSpace yet, doing reset.");
                    pool = new double[-size];
                    poolSize = -size;
                    poolUsed = 0;
                }
            } else if (pool == null || poolUsed + size > poolSize) {
                array = new double[size];
                offset = 0;
            } else {
                // Slices are handed out in order and never given back. poolUsed only grows until
                // the next negative-size call resets it, and a size of 0 returns the current
                // position without advancing it.
                offset = poolUsed;
                array = pool;
                poolUsed += size;
                fillZero(size, array, offset);
            }

        }


    }

    // matrix stuff
    public static class Matrix {

        /**
         * Default cutoff for clearNegligible, regularize and inverse.
         */
        double tolerance = 1e-10;

        public double[] data = null;
        public int[] index = null;
        public Matrix source = null;
        public Matrix left = null;
        public Matrix top = null;
        public Matrix bottom = null;
        public Matrix right = null;
        public int cols = 0;
        public int rows = 0;
        public int capacity = 0;
        public int offset = 0;
        public int stamp = 0;

        public BitSet flags = null;
        /**
         * The FLAG_ constants are bit positions in flags. getElement and setElement test DIAGONAL
         * before the triangular forms, while initialize tests the triangular forms first.
         */
        public static final int FLAG_COUNT = 8;
        public static final int FLAG_INITIALIZED = 0;
        public static final int FLAG_FULL = 1;
        public static final int FLAG_LOWER_TRIANGULAR = 2;
        public static final int FLAG_UPPER_TRIANGULAR = 3;
        public static final int FLAG_DIAGONAL = 4;
        public static final int FLAG_SCALED = 5;
        public static final int FLAG_HAS_SOURCE = 6;
        public static final int FLAG_DIRTY = 7;


        public Matrix(double[] value, int rows) {
            BitSet f = new BitSet(FLAG_COUNT);
            // The column count is value.length / rows with integer division. Trailing values
            // beyond rows*cols are ignored, and rows == 0 throws ArithmeticException.
            initialize(value, rows, value.length / rows, 0, null, f);
        }

        public Matrix(double[] value, int rows, int cols, int offset) {
            BitSet f = new BitSet(FLAG_COUNT);
            initialize(value, rows, cols, offset, null, f);
        }

        public Matrix(double[] value, int rows, Matrix source) {
            BitSet f = new BitSet(FLAG_COUNT);
            initialize(value, rows, value.length / rows, 0, source, f);
        }

        public Matrix(double[] value, int rows, int cols, int offset, Matrix source) {
            BitSet f = new BitSet(FLAG_COUNT);
            initialize(value, rows, cols, offset, source, f);
        }

        public Matrix(double[] value) {
            // The array holds the diagonal, so a length n gives an n x n diagonal matrix with n
            // stored values.
            BitSet f = new BitSet(FLAG_COUNT);
            f.set(FLAG_DIAGONAL);
            initialize(value, value.length, value.length, 0, null, f);
        }

        public Matrix(int rows, int cols) {
            // With null flags, only FLAG_INITIALIZED ends up set and the storage comes from
            // workingSpace.
            initialize(null, rows, cols, 0, null, null);
        }

	public Matrix(int rows, int cols, BitSet flags) {
            initialize(null, rows, cols, 0, null, flags);
        }

        public Matrix(double[][] value) {
            BitSet f = new BitSet(FLAG_COUNT);
            initFromRows(value, 0, f);
        }

        void initFromRows(double[][] value, int wrows, BitSet fl) {

            int rows = value.length;
            int cols = 0;

            // estimate size
            for (int i = 0; i < value.length; i++) {
                int ln = value[i].length;
                cols = Math.max(ln, cols);
            }

            double[] dt = new double[rows * cols];
            for (int i = 0; i < value.length; i++) {
                int j;
                for (j = 0; j < value[i].length; j++) {
                    dt[offset + (i * cols) + j] = value[i][j];
                }
            }

            initialize(dt, rows, cols, 0, null, fl);
        }

        // the offset argument is not applied; storage offset comes from the working space
        void initialize(double[] val, int rows, int cols, int offset, Matrix org, BitSet fl) {

            // A zero in either dimension makes the matrix square in the other, so (0, n) and (n,
            // 0) both give n x n.
            if (cols == 0) {
                cols = rows;
            }
            if (rows == 0) {
                rows = cols;
            }

            // init flags
            flags = new BitSet(FLAG_COUNT);
            if (fl != null) {
                // Only bits that fit in both sets are copied, and FLAG_INITIALIZED is always set
                // afterwards.
                for (int i = 0; i < Math.min(flags.size(), fl.size()); i++) {
                    if (fl.get(i)) {
                        flags.set(i);
                    }
                }
            }
            flags.set(FLAG_INITIALIZED);

            // set
            this.rows = rows;
            this.cols = cols;
            this.data = val;

            // test conditions
            if (flags.get(FLAG_LOWER_TRIANGULAR) || flags.get(FLAG_UPPER_TRIANGULAR)) {
                this.rows = Math.min(this.rows, this.cols);
                this.cols = this.rows;
                this.capacity = (this.cols * (this.cols + 1)) / 2;
            } else if (flags.get(FLAG_DIAGONAL)) {
                this.rows = Math.min(this.rows, this.cols);
                this.cols = this.rows;
                this.capacity = this.cols;
            } else {
                this.capacity = this.rows * this.cols;
            }

            // init data
            if (this.data == null) {
                // Storage comes either from a slice of the shared static pool or from a fresh
                // array, so every access to data must add offset. A pooled matrix does not start
                // at index 0.
                workingSpace ws = new workingSpace(capacity);
                this.data = ws.array;
                this.offset = ws.offset;
            }

            if (org != null) {
                flags.set(FLAG_HAS_SOURCE);
                source = org;
            }

        }


        public double getElement(int row, int col) {

	    double retVal = 0.0;

            if (flags.get(FLAG_INITIALIZED)) {

                // Reads outside the stored pattern, and reads from an uninitialized matrix, return
                // 0.0 rather than failing.
                if (flags.get(FLAG_DIAGONAL)) {
                    if (row == col) {
                        retVal = data[offset + row];
                    }
                } else if (flags.get(FLAG_LOWER_TRIANGULAR)) {
                    if (flags.get(FLAG_FULL) || row >= col) {
                        retVal = data[offset + triangularIndex(row, col)];
                    }
                } else if (flags.get(FLAG_UPPER_TRIANGULAR) && (flags.get(FLAG_FULL) || row <= col)) {
                    if (flags.get(FLAG_FULL) || col >= row) {
                        retVal = data[offset + upperTriangularIndex(row, col)];
                    }
                } else {
                    retVal = data[offset + row * cols + col];
                }

            }

	    return retVal;

        }

        public double[] getRow(int row) {

            double[] retVal = new double[cols];
	    getRowInto(row, retVal, 0);
	    return retVal;

        }

        public void getRowInto(int row, double[] retVal, int offset) {

            if (flags.get(FLAG_INITIALIZED)) {

                if (flags.get(FLAG_UPPER_TRIANGULAR) || flags.get(FLAG_UPPER_TRIANGULAR)) {

		    int from = 0;
		    int to = cols;

		    if (!flags.get(FLAG_FULL)) {
			if (flags.get(FLAG_UPPER_TRIANGULAR)) {
			    from = row;
			    fillZero(row + 1, retVal, offset);
			} else {
			    to = row + 1;
			    fillZero(cols - to, retVal, offset + to);
			}
		    }

		    for (int i = from; i < to; i++) {
			retVal[i] = getElement(row, i);
		    }
		    return;

                } else if (flags.get(FLAG_DIAGONAL)) {
                    // A diagonal row has at most one nonzero entry, so the row is zeroed before
                    // that entry is written.
                    fillZero(cols, retVal, offset);
                    retVal[row] = data[this.offset + row];
                } else {

		    // optimization
		    Optimization.copy(cols, data, this.offset + rowOffset(row), retVal, offset);
		    return;
                }
            }

	    return;
        }

        public double[] getColumn(int col) {

            double[] retVal = new double[rows];
	    getColumnInto(col, retVal, 0);
	    return retVal;

        }

	public void getColumnInto(int col, double[] retVal, int offset) {

            if (flags.get(FLAG_INITIALIZED)) {

                if (flags.get(FLAG_UPPER_TRIANGULAR) || flags.get(FLAG_UPPER_TRIANGULAR)) {

		    int from = 0;
		    int to = cols;

		    if (!flags.get(FLAG_FULL)) {
			if (flags.get(FLAG_UPPER_TRIANGULAR)) {
			    from = col;
			    fillZero(col + 1, retVal, offset);
			} else {
			    to = col + 1;
			    fillZero(cols - to, retVal, offset + to);
			}
		    }

		    for (int i = from; i < to; i++) {
			retVal[i] = getElement(i, col);
		    }
		    return;

	        } else if (flags.get(FLAG_DIAGONAL)) {
		    fillZero(cols, retVal, offset);
		    retVal[col] = data[this.offset + col];
		} else {
		    for (int i = 0; i < rows; i++) {
			retVal[i] = getElement(i, col);
		    }
		    
		    return;
		}
	    }

	    return;

        }

        public void setElement(int row, int col, double val) {

            if (flags.get(FLAG_INITIALIZED)) {

                // A write outside the stored pattern (off the diagonal, or in the unstored
                // triangle without FLAG_FULL) is silently discarded.
                if (flags.get(FLAG_DIAGONAL)) {
                    if (row == col) {
                        data[offset + row] = val;
                    }
                } else if (flags.get(FLAG_LOWER_TRIANGULAR)) {
                    if (flags.get(FLAG_FULL) || row >= col) {
                        data[offset + triangularIndex(row, col)] = val;
                    }
                } else if (flags.get(FLAG_UPPER_TRIANGULAR)) {
                    if (flags.get(FLAG_FULL) || row <= col) {
                        if (flags.get(FLAG_FULL) || col >= row) {
                            data[offset + upperTriangularIndex(row, col)] = val;
                        }
                    }
                } else {
                    data[offset + row * cols + col] = val;
                }

            }
            // The flag is cleared even when the write was dropped or the matrix is not
            // initialized.
            flags.clear(FLAG_DIRTY);
	    return;
        }

        public void setRow(int row, double[] src, int offs) {
	    int i;
	    
            if (flags.get(FLAG_INITIALIZED)) {

                if (flags.get(FLAG_DIAGONAL)) {
                    data[offset + row] = src[offs + row];
                } else if (flags.get(FLAG_LOWER_TRIANGULAR)) {
		    
                    for (i = 0; i <= row; i++) {
			data[offset + triangularIndex(row, i)] = src[offs + i];
                    }
		    
                } else if (flags.get(FLAG_UPPER_TRIANGULAR)) {
		    
                    for (i = row; i < cols; i++) {
			data[offset + upperTriangularIndex(row, i)] = src[offs + i];
                    }
		    
                } else {

		    // optimization
		    Optimization.copy(cols, src, offs, data, this.offset + rowOffset(row));
		    
                }
	    }

            flags.clear(FLAG_DIRTY);

	    return;
        }

        /**
         * Start of a row inside the storage, relative to offset. Dense rows start at row*cols, and
         * lower-triangular rows at row(row+1)/2, so row 3 starts at 6.
         */
        public int rowOffset(int row) {
            if (flags.get(FLAG_LOWER_TRIANGULAR)) {
                return triangularIndex(row, 0);
            } else if (flags.get(FLAG_UPPER_TRIANGULAR)) {
                return upperTriangularIndex(row, 0);
            } else if (flags.get(FLAG_DIAGONAL)) {
                return row;
            } else {
                return row * cols;
            }
        }

        /**
         * Number of stored values: rows*cols for dense storage and rows for diagonal storage.
         */
        public int getStorageSize() {
            int last;
            int retVal = 0;

            if (flags.get(FLAG_LOWER_TRIANGULAR)) {
                last = triangularIndex(rows, rows);
            } else if (flags.get(FLAG_UPPER_TRIANGULAR)) {
                last = upperTriangularIndex(rows, rows);
            } else if (flags.get(FLAG_DIAGONAL)) {
                last = rows - 1;
            } else {
                last = rows * cols - 1;
            }

            return last + 1;
        }

        private static int triangularIndex(int row, int col) {

            int max = Math.max(row, col);
            int min = Math.min(row, col);
            // Packed lower triangle, row by row. Row r starts at r(r+1)/2, so (2,1) maps to 3+1 =
            // 4. The result is symmetric in its arguments, which lets FLAG_FULL read the mirrored
            // element from the same slot.
            return (max * (max + 1)) / 2 + min;

        }

	private int upperTriangularIndex(int row, int col) {

	    int min = Math.min(row, col);
	    int max = Math.max(row, col);
	    // Packed upper triangle, row by row. With cols = 3, (1,1) maps to 3, (1,2) to 4 and (2,2)
	    // to 5, so the six entries fill exactly the capacity 3*4/2.
	    return cols * min - (min * (min - 1)) / 2 + (max - min);

	}

	public double dotRows(int rowA, int rowB) {
	    
            double retVal = 0.0;

	    // With a source matrix, the product goes through multiplyVector with this matrix instead
	    // of multiplying the two stored rows directly.
	    if (flags.get(FLAG_HAS_SOURCE)) {

		double[] aux = getRow(rowB);
		double[] aux2 = multiplyVector(this, aux, 0);
		getRowInto(rowA, aux, 0);
		retVal = dot(cols, aux, 0, aux2, 0);

	    } else if (flags.get(FLAG_INITIALIZED)) {

                if (flags.get(FLAG_UPPER_TRIANGULAR) || flags.get(FLAG_UPPER_TRIANGULAR)) {

		    int from = 0;
		    int to = cols;

		    if (!flags.get(FLAG_FULL)) {
			if (flags.get(FLAG_UPPER_TRIANGULAR)) {
			    from = Math.max(rowA, rowB);
			} else {
			    to = Math.min(rowA, rowB) + 1;
			}
		    }

		    for (int i = from; i < to; i++) {
			retVal += getElement(rowA, i) * getElement(rowB, i);
		    }
		    return retVal;

                } else if (flags.get(FLAG_DIAGONAL)) {
		    // Distinct rows of a diagonal matrix are orthogonal, so only rowA == rowB gives a
		    // nonzero value, the square of that entry.
		    if (rowA == rowB) {
			retVal = data[offset + rowA] * data[offset + rowA];
		    }
		} else {

		    // optimization
		    retVal = dot(cols, data, offset + rowA * cols, data, offset + rowB * cols);

		}
	    }

            return retVal;

        }

        public double dotColumns(int colA, int colB) {

            double retVal = 0.0;

	    // This indexes storage as dense row-major, whatever the flags say.
	    for (int i = 0; i < rows; i++) {
		retVal += data[offset + i * cols + colA] * data[offset + i * cols + colB];
            }

	    return retVal;

        }

        public void removeRows(int first, int no) throws RuntimeException {
	    
            // The start is clamped to 0 and the count to the rows that remain.
            first = Math.max(0, first);
            no = Math.min(rows - first, no);

	    if (flags.get(FLAG_LOWER_TRIANGULAR) || flags.get(FLAG_LOWER_TRIANGULAR)) {
                throw new RuntimeException("Triangular matrix is not allowed in removeRows.");
            }

            int last = first + no;

            // Removing through the last row only shrinks rows, and the storage is left as it was.
            if (last >= rows) {
		rows = first;
	    } else {
		int size = getStorageSize();
		int rest = size - rowOffset(last);
		int diff = last - first;

		// Example: dense 5x3 with first 1 and no 2 moves the 9 values starting at 9 down to 3, and
		// rows becomes 3.
		shiftVector(rest, data, offset + rowOffset(last), offset + rowOffset(first));

		// editing size
		rows -= no;
	    }

	    // A diagonal matrix stays square as rows change.
	    if (flags.get(FLAG_DIAGONAL)) {
		cols = rows;
	    }

            return;
        }

        public void insertRows(int first, int no) {
	    insertRowsFrom(first, no, null, 0);
	}
	    
	public void insertRowsFrom(int first, int no, double[] src, int offs) {

	    // Lower-triangular matrices are left unchanged without notice.
	    if (flags.get(FLAG_LOWER_TRIANGULAR) || flags.get(FLAG_LOWER_TRIANGULAR)) {
		return;
	    }
	    
	    // The capacity test uses the size before insertion.
	    if (rows * cols > capacity) {
		return;
	    }

            int last = first + no;

            // Inserting at the end needs no shift. Otherwise the tail from row first moves up by
            // no rows.
            if (first != rows) {
                // shift data

                int size = getStorageSize();
                int rest = size - rowOffset(first);
                shiftVector(rest, data, offset+rowOffset(first), offset+rowOffset(last));
            }

	    if (src != null) {
		Optimization.copy(cols * no, data, this.offset + rowOffset(first), src, offs);
	    }

            // resize matrix
            rows += no;
	    
	    if (flags.get(FLAG_DIAGONAL)) {
		cols = rows;
	    }

	    return;
        }

	public void clearNegligible() { clearBelow(tolerance); }

	public void clearBelow(double cutoff) {
            if (flags.get(FLAG_INITIALIZED)) {
                if (flags.get(FLAG_LOWER_TRIANGULAR) || flags.get(FLAG_UPPER_TRIANGULAR) || flags.get(FLAG_DIAGONAL)) {
		} else {
                    for (int i = 0; i < rows; i++) {
			normalize(cols, data, offset + i * cols, data, offset + i * cols);
                    }
                }
            }
	}

	public Matrix copy() {

	    BitSet flg = new BitSet(FLAG_COUNT);

	    // Only bits 0..4 (initialized, full, lower, upper, diagonal) are carried over. The copy
	    // never gets FLAG_SCALED, FLAG_HAS_SOURCE, FLAG_DIRTY or the source reference.
	    for (int i = 0; i < 5; i++) {
		if (flags.get(i)) {
		    flg.set(i);
		}
	    }

	    // builds the transpose
            Matrix retVal = new Matrix(cols, rows, flg);

	    if (!flags.get(FLAG_DIAGONAL)) {

		for (int i = 0; i < cols; i++) {
		    for (int j = 0; j < rows; j++) {
			retVal.setElement(i, j, getElement(j, i));
		    }
		}

	    } else {
		Optimization.copy(rows, data, offset, retVal.data, retVal.offset);
	    }
	    
	    return retVal;
	}

	public void symmetrize(int type) {
            // type = 0 arith average, 1 copies the lower triangle, 2 copies the upper triangle
            double tmp, tmp2;

            // An already full matrix returns at once. Since FLAG_FULL is set at the end, a second
            // call does nothing.
            if (flags.get(FLAG_FULL)) {
                return;
            } else if (flags.get(FLAG_LOWER_TRIANGULAR) || flags.get(FLAG_UPPER_TRIANGULAR) || type < 0 | type > 2) {
                System.err.println("Error in matrix symmetrization.");
                System.exit(-1);
            }

            for (int i = 0; i < rows; i++) {
                // Only the strict lower triangle is visited, so each off-diagonal pair is handled
                // once and the diagonal is untouched.
                for (int j = 0; j < i; j++) {
                    tmp = getElement(i, j);
                    tmp2 = getElement(j, i);

                    if (type == 0) {
                        setElement(i, j, (tmp + tmp2) / 2);
                        setElement(j, i, (tmp + tmp2) / 2);
                    } else if (type == 1) {
                        setElement(i, j, tmp);
                        setElement(j, i, tmp);
                    } else if (type == 2) {
                        setElement(i, j, tmp2);
                        setElement(j, i, tmp2);
                    }
                }
            }

	    flags.set(FLAG_FULL);

            if (flags.get(FLAG_INITIALIZED)) {
                if (flags.get(FLAG_LOWER_TRIANGULAR) || flags.get(FLAG_UPPER_TRIANGULAR) || flags.get(FLAG_DIAGONAL)) {
                } else {
                    for (int i = 0; i < rows; i++) {
			normalize(cols, data, offset + i * cols, data, offset + i * cols);
                    }
                }
            }
	    return;
        }

        public void addToDiagonal(double fact, double min) {
            eigenDecompose(this, fact, min);
        }

        public void scaleDiagonal(double fact) {
            eigenDecompose(this, fact, 0.0);
        }

	public void regularize() {
	    
            // FLAG_DIRTY gates this call. setElement and setRow clear the flag, so after any write
            // this runs.
            if (!flags.get(FLAG_DIRTY)) {
	        eigenDecompose(this, tolerance, 0.0);
	    }
	}

        public void inverse() {
            truncateEigen(this, tolerance);
        }

        public void regularizeBy(double cutoff) {
            truncateEigen(this, cutoff);
        }

	public void printDebug() {
	    printToStderr("Matrix printout");
	}

	public void printToStderr(String text) {

	    System.err.println(text);
	    int i, j;
	    
	    for (i = 0; i < cols; i++) {
		for (j = 0; j < rows; j++) {
		    System.err.print(Clean3D.debugPrintout.formatDoubleWidth(8, 4, getElement(i, j)));
		}
		System.err.println();
	    }
	    return;
	}

        public void printTo(String text, Clean3D.debugPrintout pt) {
	    
	    // A null printer falls back to standard error.
	    if (pt != null) {
		
		pt.println(text);
		for (int i = 0; i < rows; i++) {
		    for (int j = 0; j < cols; j++) {
			pt.print(Clean3D.debugPrintout.formatDoubleWidth(8, 4, getElement(i, j)));
		    }
		    pt.newLine();
		}
		
	    } else {
		printToStderr(text);
	    }
	}
	
    }

    static final int FLAG_ONE = 1;

    boolean enabled = true;

    Clean3D.ProgressTool.Canceller canceller = null;

    double[] workBuffer;
    
}
