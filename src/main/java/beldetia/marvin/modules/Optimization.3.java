package beldetia.marvin.modules;

import java.util.BitSet;

class Optimization {
	double[] workBuffer;
	boolean enabled = true;

	boolean verbose = true;
	FunctionOptimization function = null;
	private int maxIterations = 100;


	static Clean3D.debugPrintout debugLog;

	/**
	 * Line minimisation using derivatives. bracket holds the bracketing triple
	 * (bracket[1] is the start), tolerance[1] is the relative tolerance and
	 * tolerance[0] receives the position of the minimum. Returns the value there.
	 */
	double minimizeBrent(double bracket[], double tolerance[], double direction[])
	{
		double epsilon = 1.0e-10;
		double etemp = 0;	// step taken before the last one
		double step = 0;
		// bracket[0] and bracket[2] may come in either order.
		double lowEnu = (bracket[0] < bracket[2])?bracket[0]:bracket[2];
		double highEnu = (bracket[0] > bracket[2])?bracket[0]:bracket[2];
		double start = bracket[1];
		double v = start, w = start, x = start;		// vertices of current 3-point bracketing
		double f = evaluateFunction(x, direction);
		double ex = f, ev = f, ew = f;	// corresponding values
		double df = valueAlong(x, direction);
		double dx = df, dv = df, dw = df;	// corresponding derivatives (in given direction)

		for (int i = 0; i < maxIterations; i++) {

			double xm = 0.5*(lowEnu + highEnu); // midpoint of the bracket
			// The tolerance grows with |x|, and epsilon keeps it positive at x = 0. For example,
			// tolerance[1] = 1e-3 and x = 2 give tol1 ≈ 0.002 and tol2 ≈ 0.004.
			double tol1 = tolerance[1] * Math.abs (x) + epsilon;
			double tol2 = 2.0 * tol1;

			// Stops when the bracket has shrunk to about tol2 around x, or when x lies within 5%
			// of highEnu measured relative to highEnu itself. For example, highEnu = 2 and x =
			// 1.95 gives 0.05 < 0.1, so the search ends there.
			if (Math.abs(x-xm) <= tol2 - 0.5 * (highEnu - lowEnu) || (highEnu-x) < highEnu*0.05) {
				tolerance[0] = x;
				debugLog.println("Dbrent #1: "+x+" in "+i+" steps.");
				return ex;
			}
			// A secant step is tried only when the step before last exceeded tol1. On the first
			// pass etemp is 0, so the first step is always a bisection.
			if (Math.abs (etemp) > tol1) {
				// secant steps from the derivatives at w and at v
				double dEnergy = 2.0 * (highEnu - lowEnu);
				double dEnergyTest = dEnergy;
				// The zero of the line through the derivatives at x and w. When dw equals dx the
				// default 2*(highEnu - lowEnu) lands past highEnu, so that candidate is rejected
				// below.
				if (dw != dx) dEnergy = (w - x) * dx / (dx - dw);
				if (dv != dx) dEnergyTest = (v - x) * dx / (dx - dv);
				double workxStep	= x + dEnergy;
				double workxStepTest = x + dEnergyTest;

				// A candidate is accepted only if it lies strictly inside the bracket and points
				// against the derivative, that is, downhill.
				boolean dEnergyInRange	 = ((lowEnu - workxStep	) * (workxStep	 - highEnu) > 0.0)
					&& (dx * dEnergy	 <= 0.0);
				boolean dEnergyTestInRange = ((lowEnu - workxStepTest) * (workxStepTest - highEnu) > 0.0)
					&& (dx * dEnergyTest <= 0.0);

				double olde = etemp;
				etemp = step;
				if (!dEnergyInRange && !dEnergyTestInRange) { // no acceptable secant step, so bisect
					// Bisects toward the downhill side: a non-negative derivative sends the step
					// toward lowEnu.
					etemp = (dx >= 0.0) ? lowEnu - x : highEnu - x;
					step = 0.5 * etemp;
				} else {
					if (dEnergyInRange && dEnergyTestInRange) {
						step = (Math.abs (dEnergy) < Math.abs (dEnergyTest)) //we choose shorter one
								? dEnergy : dEnergyTest;
					} else if (dEnergyInRange) {
						step = dEnergy;
					} else {
						step = dEnergyTest;
					}

					// Each accepted secant step must be under half the step before last, so step
					// lengths keep shrinking. Otherwise it falls back to bisection.
					if (Math.abs (step) <= Math.abs (0.5 * olde)) {
						workxStep	 = x + step;
						// A trial point within tol2 of a bracket end is replaced by a minimal step
						// of tol1 toward the midpoint.
						if ((workxStep - lowEnu) < tol2
								|| (highEnu - workxStep) < tol2) {
							step = copySign (tol1, xm - x);
						}
					} else { // too large a jump, so bisect
						etemp = (dx >= 0.0) ? lowEnu - x : highEnu - x;
						step = 0.5 * etemp;
					}
				}
			} else {
				etemp = (dx >= 0.0) ? lowEnu - x : highEnu - x;
				step = 0.5 * etemp;
			}
			double workx;
			double f2;
			if (Math.abs(step) >= tol1) {
				workx = x+step;
				f2 = evaluateFunction(workx,direction);
			} else {
				// Steps shorter than tol1 are raised to tol1 with the same sign; a step of 0 gives
				// +tol1. If even that point is worse, x is returned as the minimum.
				workx = x + copySign(tol1, step);
				f2 = evaluateFunction(workx,direction);
				if(f2 > ex){
					tolerance[0] = x;
					debugLog.println("Dbrent #2: "+x+" in "+i+" steps.");
					return ex;
				}
			}
			double dEnergy		 = valueAlong(workx,direction);
			// The new point is the best so far. The old x becomes the bracket end on the far side,
			// and the history shifts from x to w to v.
			if (f2 <= ex) { // new best point

				if (workx >= x) {
					lowEnu	 = x;
				} else {
					highEnu = x;
				}

				v	= w;
				ev	= ew;
				dv	= dw;
				w	= x;
				ew	= ex;
				dw	= dx;
				x	= workx;
				ex	= f2;
				dx	= dEnergy;
			} else {
				// A worse point only tightens the bracket on its own side. It may then replace w
				// or v, which hold the second and third best points used for the secant steps.
				if (workx < x) {
					lowEnu = workx;
				} else {
					highEnu = workx;
				}
				if (f2 <= ew || w == x) {
					v	= w;
					dv	= dw;
					w	= workx;
					ev	= ew;
					ew	= f2;
					dw	= dEnergy;
				} else if ((f2 <= ev) || (v == x) || (v == w)) {
					v	= workx;
					ev	= f2;
					dv	= dEnergy;
				}
			}
		}

		// reached only if the iteration limit was exceeded
		if (verbose) {
			debugLog.println("Iteration limit reached in dbrent");
		}
		return 0.;
	}



	// central difference derivative of value() along direction at point + x * direction
	double numericalDerivative (double x, double[] point, double[] direction)	{
		// Central difference with a step of 1e-4 on each side, using one buffer for both points.
		// As defined in this class, value() returns 0, so the result is 0 unless value is
		// overridden.
		double evaluation = 0.;
		double delta = 1e-4;
		double fx;

		int d = point.length;
		double[] leDirections = new double[d];
		for (int i = 0; i < d; i++)	{
			leDirections[i] = point[i] + (x + delta) * direction[i];

		}
		fx = value(leDirections);

		for (int i = 0; i < d; i++)	{
			leDirections[i] = point[i] + (x - delta) * direction[i];

		}
		fx -= value(leDirections);
		evaluation = fx/(2*delta);
		return evaluation;
	}

	double valueAlong(double x, double[]xDirections) {
		return function.directionalDerivative(x, xDirections);
	}
	void swapVectors(double[]v1, double[]v2, double[] choiceOfAxis)
      {
	  double t;
	  int d;

	  // v2 must be at least as long as v1; only v1.length entries are exchanged. The first two
	  // entries of choiceOfAxis are exchanged as well.
	  d = v1.length;
	  double[] t1 = new double[d];
	  System.arraycopy(v1,0,t1,0,d);
	  System.arraycopy(v2,0,v1,0,d);
	  System.arraycopy(t1,0,v2,0,d);

		t = choiceOfAxis[0];
		choiceOfAxis[0] = choiceOfAxis[1];
		choiceOfAxis[1] = t;
	}
	static double copySign (double a, double b) {
		// A b of -0.0 also counts as non-negative, and a NaN b gives the negative sign.
		return (b >= 0) ? Math.abs(a) : -Math.abs(a);
	}


	public static double[] subtract (double[] a, double[] b) {
		double[] c = new double[a.length];
		for (int i = 0; i < a.length; i++) {
			c[i] = a[i] - b[i];
		}
		return c;
	}
	public static double[] scale (double f, double[] a) {
		int size = a.length;
		double[] b = new double[size];

		for (int i = 0; i < size; i++) {
			b[i] = f * a[i];
		}
		return b;
	}


	double value (double[]a) {
		return 0;
	}
	double[] gradient (double[]a) {
		return null;
	}
	double squaredNorm (double[]a)
	{
		double sum = 0; int i;

		for (i=0; i< a.length; i++) sum+= (a[i]*a[i]);
		return sum;
	}


	/**
	 * Dot product of row j of A and row k of B.
	 */
	public static double rowDot(Matrix A, int j, Matrix B, int k) {
		double z = 0;
		int i;
		int range = Math.min(A.cols, B.cols);
		// The backing array is read directly, rows at offset + row*cols, only when neither matrix
		// has flag 2 or 3. Otherwise each element goes through getElement. Columns beyond the
		// smaller cols are ignored.
		if (!A.flags.get(2)
				&& !A.flags.get(3)
				&& !B.flags.get(2)
				&& !B.flags.get(3)) {
			z = dot(range, A.data, A.offset + j * A.cols, B.data, B.offset + k * B.cols);
		} else {
			for (i = 0; i < range; i++)
				z += A.getElement(j, i) * B.getElement(k, i);
		}
		return z;
	}

	public static double dot(int range, double[]x1, int ioff1, double[] x2, int ioff2)
	{
	  double z = 0;
	  int i;

	  for (i=0; i<range; i++) z+= x1[ioff1+i]*x2[ioff2+i];
	  return z;
	}


	/**
	 * Scalar product weighted by metric: Return sum x * M * y, where 'metric'
	 * matrix is assumed unit in the case of the null argument value.
	 */
	public static double dotWithMatrix(
			int range,
			double[] x1, int ioff1,
			double[] x2, int ioff2,
			Matrix metric) {
		if (metric != null) {
			// The product from multiplyVector is read from index 0.
			return dot(range, x1, ioff1,
					multiplyVector(metric, x2, ioff2), 0);
		}
		else {
			return dot(range, x1, ioff1, x2, ioff2);
		}
	}

	/**
	 * Matrix of scalar products between members of two VectorSet-s.
	 */
	public static Matrix vectorSetProduct(VectorSet M, VectorSet S) {
		return vectorSetProduct(M, S, null);
	}


	/**
	 * Only picks the shared metric and checks that both sets have the same
	 * vector length; no coefficients are computed.
	 */
	public static void vectorCoefficient(VectorSet M, int c, VectorSet y,
			double[] z, int ozoff) {
		Matrix metric = null;

		if (M.flags.get(2)
				&& y.flags.get(2)) {
			if (M.metric == y.metric) {
				metric = M.metric;
			}
		}
		int n = M.dimension;
		if (M.dimension != y.dimension) {
			System.err.println("Vector length mismatch in VCoeff");
			System.exit( -2);
		}

	}

	/**
	 * Gram-Schmidt orthogonalisation of S into Out; vectors whose remaining norm
	 * is not above tiny are dropped.
	 */
	public static void orthonormalize(VectorSet S, VectorSet Out, double tiny) {
		if (Out == null) {
			Out = new VectorSet(S.count, S.dimension, null, 0, S.flags, S.gramMatrix,
					S.metric);
		}

		int ri = 0;
		// The first S.count slots hold the coefficients against the vectors kept so far; the
		// projection follows at qo.
		double[] q = new double[S.count + S.dimension];
		int qo = S.count;
		for (int i = 0; i < S.count; i++) {
			// Kept vectors are packed at the front of Out with ri as the write index. A dropped
			// vector is overwritten by the next one, and count shrinks to ri at the end.
			copy(S.dimension, S.vectors[i], S.offsets[i], Out.vectors[ri], Out.offsets[ri]);
			if (Out.flags.get(0)) {
				normalize(Out.dimension,
						Out.vectors[ri], Out.offsets[ri],
						Out.vectors[ri], Out.offsets[ri],
						Out.metric, tiny);
			}
			multiplyRows(Out.dimension, Out.vectors[ri], Out.offsets[ri],
					ri, Out.vectors, Out.offsets,
					Out.metric, q, 0);

			// projection onto the vectors kept so far, stored after the coefficients
			multiplySparse(Out.dimension,
					q, 0, ri,
					Out.vectors, Out.offsets,
					q, qo);

			subtract(Out.dimension,
					Out.vectors[ri], Out.offsets[ri],
					q, qo,
					Out.vectors[ri], Out.offsets[ri]);
			boolean nonzero;
			if (Out.flags.get(0)) {
				nonzero = normalize(Out.dimension,
						Out.vectors[ri], Out.offsets[ri],
						Out.vectors[ri], Out.offsets[ri],
						Out.metric, tiny);
			}
			else {
				// Without flag 0 the vector is only tested against tiny and is left unnormalised.
				nonzero =
						Math.sqrt(dotWithMatrix(Out.dimension,
						Out.vectors[ri], Out.offsets[ri],
						Out.vectors[ri], Out.offsets[ri],
						Out.metric)) > tiny;
			}
			if (nonzero) {
				ri++;
			}
		}
		Out.count = ri;
	}

	/**
	 * Subroutine for the 'fast' vector-set products below
	 * y[i] = sum_j M[i][j] * x[j]	 where M[i][j] = Sets[i][Offs[i] + j]
	 */
	public static void multiplyRows(int n, double[] x, int xoff,
			int nr, double[][] Sets, int[] Offs, Matrix metric, double[] y, int yoff) {
		int i;
		if (y == null) {
			y = new double[nr];
		}
		for (i = 0; i < nr; i++) {
			y[yoff + i] = dotWithMatrix(n, x, xoff, Sets[i], Offs[i], metric);
		}
		return;
	}

	/**
	 * Linear combination of the vectors of M with the coefficients s.
	 */
	public static double[] multiplyVectorSet(double[] s, VectorSet M) {
		return multiplySparse(M.dimension, s, 0, M.count, M.vectors, M.offsets, null, 0);
	}

	/**
	 * Included output vector
	 */
	public static double[] multiplyVectorSet(double[] s, VectorSet M, double[] y) {
		return multiplySparse(M.dimension, s, 0, M.count, M.vectors, M.offsets, y, 0);
	}

	/**
	 * Included input
	 */
	public static double[] multiplyVectorSet(double[] s, int soff,
			VectorSet M, double[] y, int yoff) {
		return multiplySparse(M.dimension, s, soff, M.count, M.vectors, M.offsets, y,
				yoff);
	}

	/**
	 * Subroutine for 'fast'-multiplications y = M s
	 */
	public static double[] multiplySparse(int dim, double[] s, int soff,
			int nr, double[][] Sets, int[] Offs, double[] y, int yoff) {
		int i;

		if (y == null) {
			y = new double[dim];
		}
		else {
			// A caller-supplied y has its dim entries from yoff cleared before the sums
			// accumulate, so y must not share storage with s or Sets.
			fillZero(dim, y, yoff);
		}
		for (i = 0; i < nr; i++) {
			addScaled(dim, y, yoff, s[soff + i], Sets[i], Offs[i], y, yoff);
		}
		return y;
	}

	/**
	 * Linear combination of the vectors selected by the subset M with the
	 * coefficients s.
	 */
	public static double[] multiplySubSet(double[] s, VectorSubSet M) {
		double[] m = new double[M.vectorSet.dimension];
		multiplySubSet(s, 0, M, m, 0);
		return m;
	}

	/**
	 * Included in output
	 */
	public static double[] multiplySubSet(double[] s, VectorSubSet M, double[] m) {
		return multiplySubSet(s, 0, M, m, 0);
	}

	/**
	 * Included in input
	 */
	public static double[] multiplySubSet(double[] s, int soff, VectorSubSet M, double[] m,
			int moff) {
		final int dim = M.vectorSet.dimension;
		final int n = M.size;
		int i;
		if (m == null) {
			m = new double[dim];
		}
		else {
			fillZero(dim, m, moff);
		}
		for (i = 0; i < n; i++) {
			addScaled(dim,
					m, moff,
					s[soff + i],
					M.vectorSet.vectors[M.indices[i]], M.vectorSet.offsets[M.indices[i]],
					m, moff);
		}
		return m;
	}

	/**
	 * Subroutine for 'fast'-multiplications y = M s assumes M to be simple matrix
	 * so its represented as matrix[s*dim] not as array[][]
	 */
	public static double[] multiplyDense(int dim, double[] s, int soff, int nr,
			double[] m, int moff, double[] y, int yoff) {
		int i;
		if (y == null) {
			y = new double[dim];
		}
		else {
			fillZero(dim, y, yoff);
		}
		for (i = 0; i < nr; i++) {
			addScaled(dim, y, yoff, s[soff + i], m, moff + i * dim, y, yoff);
		}
		return y;
	}

	/**
	 * write[woff + i] = read[roff + source[i]]
	 */
	public static double[] gather(int range, int source[], double[] write, int woff, double[] read,
			int roff) {
		if (write == null) {
			write = new double[range];
		}
		else {
			fillZero(range, write, woff);
		}

		for (int i = 0; i < range; i++) {
			write[woff + i] = read[roff + source[i]];
		}
		return write;
	}

	/**
	 * read[roff + source[i]] = write[woff + i]
	 */
	public static double[] scatter(int range, int source[], double[] write, int woff, int length,
			double[] read, int roff) {
		if (read == null) {
			read = new double[roff + length];
		}
		else {
			// The whole length is cleared, so positions not named in source stay 0. When an index
			// repeats, the last write wins.
			fillZero(length, read, roff);
		}

		for (int i = 0; i < range; i++) {
			read[roff + source[i]] = write[woff + i];
		}
		return read;
	}



	/**
	 * Matrix of scalar products between the vectors of M and S, weighted by the
	 * metric if both sets carry the same one.
	 */
	public static Matrix vectorSetProduct(VectorSet M, VectorSet S,
			Matrix Q) {
		Matrix metric = null;
		// The metric is used only if both sets have flag 2 and hold the same metric instance.
		// Otherwise the plain dot product is used.
		if (M.flags.get(2) && S.flags.get(2)) {
			if (M.metric == S.metric) {
				metric = M.metric;
			}
		}
		int dim = M.dimension;
		// A length mismatch ends the JVM with status -2.
		if (M.dimension != S.dimension) {
			System.err.println("Vector length mismatch in MDot");
			System.exit(-2);
		}

		return matrixProduct(dim, M.count, M.vectors, M.offsets,
				S.count, S.vectors, S.offsets, metric, Q);
	}

	/**
	 * Matrix of scalar products between two lists of vectors, weighted by the
	 * metric if it is not null.
	 */
	public static Matrix matrixProduct(int dim,
			int nr, double[][] vec1, int off1[],
			int nc, double[][] vec2, int off2[],
			Matrix metric) {
		return matrixProduct(dim, nr, vec1, off1, nc, vec2, off2, metric, null);
	}

	public static Matrix matrixProduct(int dim,
			int nr1, double[][] vec1, int off1[],
			int nc, double[][] vec2, int off2[],
			Matrix M, Matrix Q) {
		int i, j;
		if (Q == null) {
			BitSet flags = null;
			// When both lists are the same arrays, the new matrix gets flags 1 and 2.
			if ((nr1 == nc) && (vec1 == vec2) && (off1 == off2)) {
				flags = new BitSet(8);
				flags.set(2);
				flags.set(1);
			}
			Q = new Matrix(nr1, nc, flags);
		}
		boolean symmetric = ((nr1 == nc) && (vec1 == vec2) && (off1 == off2));
		int evaluations = nc;
		for (i = 0; i < nr1; i++) {
			if (symmetric) {
				evaluations = i + 1;
			}
			for (j = 0; j < nc; j++) {

				Q.setElement(i, j, dotWithMatrix(dim, vec1[i], off1[i], vec2[j], off2[j], M));
			}
		}
		return Q;
	}

	/**
	 * Writes x divided by its norm under the metric (unit if null) to y. If the
	 * norm is not above nonZero, y is zeroed and false is returned.
	 */
	public static boolean normalize(int dim,
			double[] x, int xoff,
			double[] y, int yoff,
			Matrix metric, double nonZero) {
		double t = dotWithMatrix(dim, x, xoff, x, xoff, metric);
		// A negative squared norm under the metric is treated as 0 rather than passed to sqrt,
		// which would give NaN. The result is then zeroed as a null vector.
		if (t < 0) {
			t = 0;
		}
		else {
			t = Math.sqrt(t);
		}
		// Norms at or below nonZero (1e-07 in the overloads) count as zero.
		if (t <= nonZero) {
			fillZero(dim, y, yoff);
			return false;
		}
		else {
			scaleInto(dim, x, xoff, 1. / t, y, yoff);
			return true;
		}
	}

	public static boolean normalize(int dim,
			double[] x, int xoff, double[] y, int yoff, Matrix metric)
	{
		return normalize(dim, x, xoff, y, yoff, metric, 1e-07);
	}

	public static boolean normalize(int dim,
			double[] x, int xoff, double[] y, int yoff)
	{
		return normalize(dim, x, xoff, y, yoff, null, 1e-07);
	}

	public static double[] normalizedCopy(int dim,
			double[] a, int aoff,
			Matrix metric) {
		double[] b = new double[dim];
		normalize(dim, a, aoff, b, 0, metric, 1e-07);
		return b;
	}

	public static double sum(int dim, double[] x, int xoff, boolean abs) {
		double result = 0;
		for (int i = 0; i < dim; i++) {
			result += (abs) ? Math.abs(x[xoff + i]) : x[xoff + i];
		}
		return result;
	}

	public static void multiplyElementwise(int n, double[] x, int xoff,
			double[] y, int yoff, double[] z, int zoff) {
		for (int i = 0; i < n; i++) {
			z[zoff + i] = x[xoff + i] * y[yoff + i];
		}
	}

	public static void fillZero(int nc, double[] x, int offset) {
		for (int i = 0; i < nc; i++) {
			x[offset + i] = 0;
		}
	}

	public static void copy(double[] a, double[] b) {
		final int n = Math.min(a.length, b.length);
		copy(n, a, 0, b, 0);
	}

	public static void copy(int size, double[] a, int aoff, double[] b, int boff) {
		// Within a single array the ranges may overlap, so the copy goes through shiftVector.
		if (a != b) {
			for (int i = 0; i < size; i++) {
				b[boff + i] = a[aoff + i];
			}
		}
		else {
			shiftVector(size, a, aoff, boff);
		}
	}

	public static double[] copySegment(int n, double[] x, int offset) {
		double[] a = new double[n];
		int i0 = 0;
		for (int i = 0; i < n; i++) {
			a[i0 + i] = x[offset + i];
		}
		return a;
	}

	public static void shiftVector(int n, double[] x, int aoff, int boff) {
		if (aoff == boff) {
			return;
		}
		// When moving to a lower offset, copying runs forward; when moving to a higher one, it
		// runs backward, so no source element is overwritten before it is read. For example, aoff
		// = 0, boff = 1, n = 3 copied forward would spread x[0] over all three slots.
		if (aoff > boff) {
			for (int i = 0; i < n; i++) {
				x[boff + i] = x[aoff + i]; //easy - start from beginning
			}
		}
		else {
			for (int i = n - 1; i >= 0; i--) {
				x[boff + i] = x[aoff + i]; //safer - start from end
			}
		}
		return;
	}

	public static double maxValue(int size, double[]x, int xoff, boolean abs) {
		// Reads x[xoff] even when size is 0.
		double result = x[xoff];
		if (abs) result = Math.abs(x[xoff]);
		for(int i = 1;i<size;i++){
			double y = (abs)?Math.abs(x[xoff+i]):x[xoff+i];
			result = Math.max(result,y);
		}
		return result;
	}

	public static double minValue(int size, double[]x, int xoff, boolean abs) {
		double result = x[xoff];
		if (abs) result = Math.abs(x[xoff]);
		for(int i = 1;i<size;i++)	 {
			double y = (abs)?Math.abs(x[xoff+i]):x[xoff+i];
			result = Math.min(result,y);
		}
		return result;
	}

	public static int indexOfMax(int size, double[]x, int xoff, boolean abs) {
		// Returns 0 when size < 1. Ties keep the first index, and the index is relative to xoff.
		if (size < 1) return 0;
		double test = x[xoff];
		if (abs) test = Math.abs(x[xoff]);
		int result = 0;
		for(int i = 1;i<size;i++) {
			double y = (abs)?Math.abs(x[xoff+i]):x[xoff+i];
			if (test < y) { result = i; test = y;}
		}
		return result;
	}
	public static int indexOfMin(int size, double[]x, int xoff, boolean abs) {
		if (size < 1) return 0;
		double test = x[xoff];
		if (abs) test = Math.abs(x[xoff]);
		int result = 0;
		for(int i = 1;i<size;i++) {
			double y = (abs)?Math.abs(x[xoff+i]):x[xoff+i];
			if (test > y) { result = i; test = y;}
		}
		return result;
	}

	public static void scaleRow(Matrix A, int j, double s, Matrix B, int k) {
		// B's row must hold at least A.cols entries.
		scaleInto(A.cols,
				A.data, A.offset + j * A.cols,
				s, B.data, B.offset + k * B.cols);
	}


	public static double[] scaledCopy(int n, double[] x, int xoff, double s) {
		double[] b = new double[n];
		scaleInto(n, x, xoff, s, b, 0);
		return b;
	}


	public static double[] scaleInto(int n,
			double[] m, int m_offset,
			double s,
			double[] res, int res_offset) {
		for (int i = 0; i < n; i++) {
			res[res_offset + i] = s * m[m_offset + i];
		}
		return res;
	}

	public static double[] add(int n,
			double[] m1, int m1_offset,
			double[] m2, int m2_offset,
			double[] res, int res_offset) {
		for (int i = 0; i < n; i++) {
			res[res_offset + i] = m1[m1_offset + i] + m2[m2_offset + i];
		}
		return res;

	}

	public static void add(double[]m1, double[]m2, double[] result) {
		result = subtract(Math.min(m1.length, m2.length), m1, 0, m2, 0, result, 0);
	}

	public static double[] add(int n,
			double[] m1, int m1_offset,
			double[] m2, int m2_offset) {
		return subtract(n, m1, m1_offset, m2, m2_offset, null, 0);
	}

	public static double[] subtract(int n,
			double[] m1, int m1_offset,
			double[] m2, int m2_offset,
			double[] res, int res_offset) {
		if (res == null) {
			res = new double[n];
			// A newly allocated result always starts at 0, whatever res_offset was passed.
			res_offset = 0;
		}
		for (int i = 0; i < n; i++) {
			res[res_offset + i] = m1[m1_offset + i] - m2[m2_offset + i];
		}
		return res;
	}

	public static void printVector(String s, int nc, double[] x, int offset) {
		System.err.println(s);
		for (int i = 0; i < nc; i++) {
			System.err.print(Clean3D.debugPrintout.formatDoubleWidth(8, 4, x[offset + i]));
		}
		System.err.println();
	}

	public static void printVector(String s, int nc, double[] x, int offset, Clean3D.debugPrintout log) {
		// With no log the output goes to System.err.
		if (log != null) {
			log.println(s);
			for (int i = 0; i < nc; i++) {
				log.print(Clean3D.debugPrintout.formatDoubleWidth(8, 4, x[offset + i]));
			}
			log.newline();
		}
		else printVector(s, nc, x, offset);
	}

	public static double[] addScaled(int n,
			double[] m1, int m1_offset,
			double s,
			double[] m2, int m2_offset,
			double[] res, int res_offset) {
		// res may be m1 at the same offset, since each element is read before it is written.
		if (res == null) {
			res = new double[n];
		}
		for (int i = 0; i < n; i++) {
			res[res_offset + i] = m1[m1_offset + i] + s * m2[m2_offset + i];
		}
		return res;

	}

}
