/*
 * Minimises a function of many variables and holds the dense linear algebra that the minimisers
 * and an internal-coordinate stepper need. An instance shares the variables and gradient arrays of
 * a FunctionOptimization. iterativeSubspaceMinimize calls evaluate and reads the gradient array.
 * It keeps recent gradients and positions in one VectorSet, builds SubSpace bases over them,
 * eigen-decomposes their overlap Matrix and moves variables by a step limited to a trust radius.
 * Matrix and VectorSet storage comes from the static workingSpace pool; callers record its
 * poolUsed mark and restore it each cycle. RICTStep turns target bond lengths, angles and torsions
 * into Cartesian moves through the same decomposition and solve routines.
 */
package beldetia.marvin.modules;

import java.util.BitSet;

/**
 * An instance carries the function, its variables and gradient arrays, the evaluate mask and the
 * limits the minimisers read. debugLog is static, so the log of the most recently constructed
 * instance is used by every instance.
 */
class Optimization {

    /**
     * Factor by which iterativeSubspaceMinimize shrinks the trust radius after a poor step, or
     * grows it after a step whose energy change matched the prediction within 10 percent; a radius
     * of 0.1 becomes 0.0618 or 0.1618.
     */
    static final double goldenRatio = 1.618034;
    /**
     * Set by both FunctionOptimization constructors from function.getLog(). The minimisers call it
     * without a null check, so an instance made with the empty constructor needs it set before
     * they run.
     */
    static Clean3D.debugPrintout debugLog;

    /**
     * runOptimization compares the mode with this value but calls iterativeSubspaceMinimize
     * whatever the mode is.
     */
    static final int NO_LIMIT = -1;
    static final int FLAG_ONE = 0x1;
    static final int FLAG_TWO = 0x2;
    static final int FLAG_FOUR = 0x4;
    static final int FLAG_EIGHT = 0x8;
    static final int FLAG_SIXTEEN = 0x10;
    static final int FLAG_THIRTYTWO = 0x20;
    /**
     * 0x10 | 0x20 gives 0x30, which is 48; FLAG_DEFAULT_ALL and defaultMode take the same value.
     */
    static final int DEFAULT_BUFFER_SIZE = FLAG_SIXTEEN | FLAG_THIRTYTWO;

    static final int FLAG_DEFAULT_ONE = FLAG_ONE;
    static final int FLAG_DEFAULT_ALL = DEFAULT_BUFFER_SIZE;

    static int defaultMode = FLAG_DEFAULT_ALL;
    /**
     * Threshold used by the wrappers that take no tolerance. iterativeSubspaceMinimize ends only
     * when the gradient RMS and the step RMS are both below it and the pass was a direct or GDIIS
     * step. With 1e-3, a gradient RMS of 5e-4 still needs a step RMS under 1e-3.
     */
    static double defaultTolerance = 1e-3;

    /**
     * Gradient RMS below which iterativeSubspaceMinimize returns at once, before any step is
     * stored or taken, whatever the convergence threshold.
     */
    final static double minGradient = 1e-7;

    /**
     * When set, iterativeSubspaceMinimize and conjugateGradientMinimize wait after each step until
     * it reports cancelled or aborted. Something must turn one of these true before the search can
     * go on.
     */
    Clean3D.ProgressTool.Canceller canceller = null;

    /**
     * Guards the iteration-limit and time-limit messages of the minimisers and of the Brent
     * searches.
     */
    boolean verbose = true;
    /**
     * In fletcherReevesMinimize, true selects the derivative line search with RMS step capping and
     * false the value-only lspline. In conjugateGradientMinimize, false skips the move, so only
     * the direction update runs.
     */
    boolean enabled = true;
    /**
     * Only fletcherReevesMinimize and conjugateGradientMinimize read this;
     * iterativeSubspaceMinimize receives timeLimit but makes no time check.
     */
    boolean hasTimeLimit = false;
    /**
     * Read only by the time check of conjugateGradientMinimize, which subtracts it from the
     * current clock value.
     */
    private long timeLimitMillis = 50000;
    /**
     * Outer iteration cap shared by fletcherReevesMinimize, conjugateGradientMinimize and
     * iterativeSubspaceMinimize.
     */
    int maxSteps = 5000;
    /**
     * Iteration cap of each Brent line search. On reaching it, rbrent2 and rbrent3 report the best
     * point so far, while dbrent2 and minimizeBrent return 0.0 and leave the position output
     * untouched.
     */
    int maxIterations = 100;
    static int dimensionLimit = 20;

    /**
     * Bump allocator over one static double array. A request takes the next free slice and raises
     * poolUsed; callers release everything taken after a mark by writing the mark back, as
     * iterativeSubspaceMinimize and the RICTStep loops do every cycle. A slice is a view into
     * pool, so a Matrix or VectorSet built on one must not be used after the mark is rolled back
     * below it: later requests reuse and zero that range.
     */
    public static class workingSpace {

        /**
         * Static, so every Matrix and VectorSet in the process draws from the same array; no lock
         * guards poolUsed.
         */
        public static double[] pool = null;
        public static int poolSize = 0;
        public static int poolUsed = 0;

        /**
         * The reserved range runs from array[offset] to array[offset + size - 1]; after the
         * negative-size call these stay null and -1.
         */
        public double[] array = null;
        public int offset = -1;

        /**
         * When the pool is missing or too small, the request falls back to a private array that
         * poolUsed does not count. With poolSize 100 and poolUsed 90, a request for 20 would need
         * 110 and so gets a fresh array at offset 0. A size of 0 reserves an empty range at the
         * current mark.
         */
        public workingSpace(int size) {

            // A negative size allocates the shared pool, a positive one reserves a cleared slice of it.
            if (size < 0) {
                if (pool == null) {
                    pool = new double[-size];
                    poolSize = -size;
                    poolUsed = 0;
                } else {
                    // Slices handed out earlier keep pointing to the old array, which stays valid
                    // but is no longer tracked.
                    System.err.println("Reallocation is not allowed in workingSpace yet, doing reset.");
                    pool = new double[-size];
                    poolSize = -size;
                    poolUsed = 0;
                }
            } else {
                // The fit test uses the end of the request, so a request ending exactly at
                // poolSize still comes from the pool.
                if (pool != null && poolUsed + size <= poolSize) {
                    offset = poolUsed;
                    array = pool;
                    poolUsed += size;
                    // Pool slices are reused after poolUsed is rolled back and may hold old
                    // values, so they are cleared; a new Java array is already zero.
                    fillZero(size, array, offset);
                } else {
                    array = new double[size];
                    offset = 0;
                }
            }
        }
    }

    /**
     * Index of the current pass of iterativeSubspaceMinimize, -1 until it first runs.
     */
    public int iteration = -1;
    double stepScale = 0.1;
    /**
     * Start point and result of minimize, moved in place by fletcherReevesMinimize; no constructor
     * sets it, so it must be assigned before minimize is called.
     */
    double[] workBuffer;
    /**
     * The array returned by function.getInitialValues. The minimisers move it in place and never
     * replace it, so any holder of this array sees each move.
     */
    double[] variables = null;
    /**
     * The array returned by function.getGradient. It is read after each evaluate call and never
     * written here, so evaluate must refresh it in place.
     */
    double[] gradient = null;
    /**
     * Flags passed to evaluate. The minimisers set bits 0, 1 and 3, which are FLAG_ENERGY,
     * FLAG_GRADIENT and FLAG_DEBUG of FunctionOptimization.
     */
    BitSet fixedMask = null;
    FunctionOptimization function = null;

    // Construct an empty instance of the Optimization class.
    public Optimization() {
    }

    // Construct and initialize an instance of the Optimization class for the specified function.
    public Optimization(FunctionOptimization function) {
        // The log is fetched before the first println, which would fail on a null debugLog.
        // getInitialValues and getGradient are called only once, so the function must keep working
        // on these same arrays.
        fixedMask = new BitSet(4);
        this.function = function;
        variables = this.function.getInitialValues();
        gradient = this.function.getGradient();
        debugLog = this.function.getLog();
        debugLog.println("Optimization has been initialized");
    }

    // Construct and initialize an instance of the Optimization class for the specified function.
    public Optimization(FunctionOptimization function, Clean3D.ProgressTool.Canceller canceller) {
        // Same set-up as the one-argument constructor, plus the canceller the minimisers poll
        // between steps.
        fixedMask = new BitSet(4);
        this.function = function;
        variables = this.function.getInitialValues();
        gradient = this.function.getGradient();
        debugLog = this.function.getLog();
        this.canceller = canceller;

        debugLog.println("Optimization has been initialized");
    }

    /**
     * Search for a minimum and returns the position of the best minimum found.
     */
    public double[] minimize(long timeLimitMillis) {

        // workBuffer serves as both start point and result, and the returned array is that same
        // object. The tolerance of 1e-10 is compared with the RMS of the gradient at the start of
        // each pass.
        double tolerance = 1e-10;

        // One-element array, so that the callee can report the index of its last iteration back to
        // the caller.
        int[] iterations = new int[1];
        iterations[0] = 0;

        fletcherReevesMinimize(workBuffer, tolerance, iterations, timeLimitMillis);
        return workBuffer;
    }

    /**
     * The minimizeWith wrappers and minimizeDefault differ only in which of mode, tolerance and
     * time limit they fix. Each makes a fresh counter and forwards to runOptimization, and the
     * mode does not change which routine runs.
     */
    double minimizeWithTolerance(int optimizerMode, double tolerance, long timeLimit) {

        int[] iterations = new int[1];
        iterations[0] = 0;

        return runOptimization(optimizerMode, tolerance, iterations, timeLimit);
    }

    double minimizeWithDefaultTolerance(int optimizerMode, long timeLimit) {

        double tolerance = defaultTolerance;

        int[] iterations = new int[1];
        iterations[0] = 0;
        return runOptimization(optimizerMode, tolerance, iterations, timeLimit);
    }

    double minimizeWithDefaultMode(long timeLimit) {

        int optimizerMode = FLAG_DEFAULT_ALL;

        double tolerance = defaultTolerance;

        int[] iterations = new int[1];
        iterations[0] = 0;
        return runOptimization(optimizerMode, tolerance, iterations, timeLimit);
    }

    double minimizeWithMode(int optimizerMode) {

        long timeLimit = 0;

        double tolerance = defaultTolerance;

        int[] iterations = new int[1];
        iterations[0] = 0;

        return runOptimization(optimizerMode, tolerance, iterations, timeLimit);
    }

    double minimizeWithModeAndTolerance(int optimizerMode, double tolerance) {
        long timeLimit = 0;
        int[] iterations = new int[1];
        iterations[0] = 0;
        return runOptimization(optimizerMode, tolerance, iterations, timeLimit);
    }

    double minimizeDefault() {

        long timeLimit = 0;
        int optimizerMode = FLAG_DEFAULT_ALL;
        double tolerance = defaultTolerance;
        int[] iterations = new int[1];
        iterations[0] = 0;
        return runOptimization(optimizerMode, tolerance, iterations, timeLimit);
    }

    /**
     * Logs the starting variables and hands over to iterativeSubspaceMinimize; the result is the
     * energy fp from that routine's last evaluate call.
     */
    double runOptimization(int optimizerMode, double tolerance, int[] iterations, long timeLimit) {
        int numberOfDimensions = function.dimension();
        double energy = 0.0;

        debugLog.println("Starting values of the variables");
        debugLog.printVector(variables);

        if (optimizerMode == NO_LIMIT) {
            int mode = FLAG_DEFAULT_ALL;
        }

        // Every path ends here, so the search is always the subspace minimiser.
        energy = iterativeSubspaceMinimize(tolerance, iterations, timeLimit);
        return energy;
    }

    /**
     * Nonlinear conjugate gradient on p. It works through the value and gradient hooks, not the
     * function object. Each pass caps the RMS of the direction at 0.1, line-searches along it,
     * caps the realised step again and moves p. The new direction uses beta = (g_new -
     * g_old).g_new / |g_old|^2, the Polak-Ribiere form. It returns the last line-search value once
     * the previous gradient's RMS is under ftol, or fp after maxSteps passes.
     */
    double fletcherReevesMinimize(double[] p, double ftol, int[] iterationPointer, long timeLimit) {
        double epsilon = 1e-10;
        double initialValue = 0.0;

        // fold keeps the lowest value seen so far and drives the restart test below.
        double fp = value(p);
        double fold = fp;

        int numberOfDimensions = p.length;

        // h is the current direction and g the negative gradient of the previous point; step
        // receives the line-search factor in step[0] and the tolerance in step[1].
        double[] h = new double[numberOfDimensions];
        double[] gradientBuffer = new double[numberOfDimensions];
        double[] g = new double[numberOfDimensions];
        double[] step = new double[2];
        // The line-search length that worked last time, so each pass starts its search near the
        // previous scale.
        double previousStepLength = 1;

        // Every 25th pass the direction is reset to steepest descent.
        int restart = 25;

        double maxStepLength = 0.1;

        int iter;
        boolean restartSearch;
        double beta;

        double[] xi = gradient(p);

        // The first direction is plain steepest descent: xi, g and h all hold the negative
        // gradient.
        for (int j = 0; j < numberOfDimensions; j++) {
            g[j] = -xi[j];
            xi[j] = h[j] = g[j];
        }

        long startTime = System.currentTimeMillis();
        for (iter = 0; iter < maxSteps; iter++) {
            if (hasTimeLimit) {
                // When the time elapsed since the start exceeds timeLimit, iter is set to
                // maxSteps. The current pass still finishes, and the loop then ends.
                if (System.currentTimeMillis() - startTime > timeLimit) {
                    if (verbose) {
                        debugLog.println("Time limit reached in Optimization.");
                    }
                    iter = maxSteps;
                }
            }
            restartSearch = false;
            // Publishes the pass index through the caller's one-element array.
            iterationPointer[0] = iter;
            double fret = initialValue;
            if (enabled) {
                double steplength = previousStepLength;
                double localMaxStepLength = maxStepLength;
                // fact is the RMS of xi; with 4 components all equal to 2 it is sqrt(16 / 4) = 2.
                double fact = Math.sqrt(dotProduct(xi, xi) / numberOfDimensions);
                // Caps steplength times RMS at 0.1. In the example above, steplength 1 becomes
                // min(1, 0.1 / 2) = 0.05, so xi then has RMS 0.1. A zero direction gives 0.1 / 0 =
                // infinity, and the factor stays 1.
                steplength *= Math.min(1.0, localMaxStepLength / (steplength * fact));

                for (int j = 0; j < numberOfDimensions; j++) {
                    xi[j] *= steplength;
                }

                // lineSearchDbrent leaves p and xi unchanged, returns the searched value and puts
                // the best multiple of xi in step[0]. On its iteration limit step[0] is 0, so xi
                // and the move below become zero.
                fret = lineSearchDbrent(p, xi, step);
                // Remembers the realised factor so the next pass starts from the length this
                // search found.
                previousStepLength = steplength * step[0];
                for (int j = 0; j < numberOfDimensions; j++) {
                    xi[j] *= step[0];
                }
                // Limit the RMS of the step to the maximum step length.
                steplength = previousStepLength;
                // Second RMS cap, on the actual step: if xi now has RMS 0.3, the factor is min(1,
                // 0.1 / 0.3) = 0.333 and p moves by a third of xi.
                localMaxStepLength = Math.min(1.0, maxStepLength / Math.sqrt(dotProduct(xi, xi) / numberOfDimensions));
                previousStepLength = 1.0;
                fact = localMaxStepLength;
                for (int j = 0; j < numberOfDimensions; j++) {
                    p[j] += fact * xi[j];
                }
                steplength *= fact;
                // The 1.0 written above is replaced here, so the next pass starts from the capped
                // length.
                previousStepLength = steplength;
            } else {
                // lspline moves p itself and leaves xi scaled to the step it took.
                fret = lspline(p, xi);
            }

            // A decrease of 1e-10 or less counts as no progress and forces steepest descent on the
            // next pass.
            if (fold - fp <= epsilon) {
                restartSearch = true;
            }
            // iterationNumber is iter + 1, so restarts fall on iter 24, 49, 74 and so on.
            int iterationNumber = iterationPointer[0] + 1;
            if (iterationNumber % restart == 0) {
                restartSearch = true;
            }
            // fold takes the lower of the old best and fp, which still holds the value before this
            // pass's move; fp is refreshed only afterwards.
            fold = Math.min(fold, fp);

            fp = value(p);
            xi = gradient(p);

            // xi now holds the new gradient and g the negative old one, so num sums (g_new -
            // g_old).g_new and den sums |g_old|^2.
            double den = 0.0;
            double num = 0.0;
            for (int j = 0; j < numberOfDimensions; j++) {
                den += g[j] * g[j];
                num += (xi[j] + g[j]) * xi[j];
            }

            // The convergence test uses the gradient at the start of this pass, not the new one.
            // den is zero only when rms is zero, and that returns here for any positive ftol, so
            // beta is never computed from a zero den in that case.
            double rms = Math.sqrt(den / numberOfDimensions);
            if (rms < ftol) {
                return fret;
            }
            beta = num / den;

            for (int j = 0; j < numberOfDimensions; j++) {
                g[j] = -xi[j];
                // Once restartSearch is set, beta stays 0 for every component, giving the plain
                // negative gradient.
                if (restartSearch) {
                    beta = 0.0;
                }
                // Example: new gradient (1, 0), old direction h (0, 2) and beta 0.5 give xi = h =
                // (-1, 1).
                xi[j] = h[j] = g[j] + beta * h[j];
            }
        }
        if (verbose) {
            debugLog.println(" Iteration limit reached in frprmn");
        }
        // After maxSteps passes, fp is the value at the final point.
        return fp;
    }

    /**
     * Quasi-Newton minimiser on variables that keeps up to six recent gradients and positions and
     * solves a small Newton problem in their span. Each pass evaluates, stores the new pair and
     * compares actual with predicted energy change to adjust a trust radius. After a good step it
     * projects the gradient onto the position subspace, solves with the eigen-decomposed overlap
     * matrix and adds a descent part for what the subspace misses. The capped step moves
     * variables. It returns the last energy on convergence, cancellation, a vanishing gradient or
     * maxSteps.
     */
    double iterativeSubspaceMinimize(double convergenceThreshold, int[] iterationPointer, long timeLimit) {
        int size = variables.length;
        // Six gradient-position pairs are kept; once all six are full, the oldest pair's slots are
        // reused.
        int subSpaceSize = 6;
        boolean constrainSolution = true;
        // Passed to eigenDecompose as the orthogonality limit. A left/top eigenvector pair whose
        // overlap is at most 0.95 in magnitude sends the overlap matrix to the symmetric Jacobi
        // branch.
        double subspaceTolerance = 0.95;
        double residualRatioLimit = 0.9;
        double outlierLimit = 0.01;
        double trustRadius = 0.1;

        double[] xReference = new double[size];
        double[] xRelative = new double[size];
        double[] step = new double[size];
        double[] workVector = new double[size];

        boolean directStep = true;
        boolean rapidConvergence = false;
        int lastPosition = 0;

        copy(variables, xReference);

        // Gradients are kept in the odd, positions in the even vectors of one vector set.
        BitSet vectorSetParam = new BitSet(4);
        vectorSetParam.set(3);
        VectorSet matchVectors = new VectorSet(2 * subSpaceSize, size, vectorSetParam);
        int[] indexOddVectors = new int[subSpaceSize];
        int[] indicesEvenVectors = new int[subSpaceSize];

        for (int i = 0; i < subSpaceSize; i++) {
            indicesEvenVectors[i] = 2 * i;
            indexOddVectors[i] = 2 * i + 1;
        }

        VectorSubSet gradientStorage = new VectorSubSet(matchVectors, 0, indexOddVectors);
        VectorSubSet positionStorage = new VectorSubSet(matchVectors, 0, indicesEvenVectors);

        fixedMask.set(3);
        fixedMask.set(0);
        fixedMask.set(1);
        double fp = function.evaluate(fixedMask);

        double lowestEnergy = 0.0;
        double previousEnergy = 0.0;
        int poolReservedBegin = workingSpace.poolUsed;
        for (int iter = 0; iter < maxSteps; iter++) {
            this.iteration = iter;
            debugLog.beginSection("empty");
            fp = function.evaluate(fixedMask);
            if (iter == 0) {
                lowestEnergy = fp;
            }

            double gradientRMS = Math.sqrt(dot(size, gradient, 0, gradient, 0) / size);
            if (gradientRMS < minGradient) {
                debugLog.endSectionLabel("Iteration: " + iter + "Final energy: " + fp);
                return fp;
            }

            // Store the new gradient, either as a new vector or in place of the dropped one.
            if (directStep) {
                gradientStorage.unshift(gradient, 0);
            } else {
                gradientStorage.getVector(lastPosition, gradient, 0);
                int index = gradientStorage.indices[lastPosition];
                gradientStorage.indices[lastPosition] = gradientStorage.indices[0];
                gradientStorage.indices[0] = index;
            }

            // Move the reference point to the current position once the set is full.
            if (gradientStorage.size == subSpaceSize && gradientStorage.indices[0] == 1) {
                subtract(size, xReference, 0, variables, 0, xReference, 0);
                for (int i = 0; i < positionStorage.size; i++) {
                    positionStorage.getVector(i, xReference);
                }
                copy(variables, xReference);
            }

            subtract(size, variables, 0, xReference, 0, xRelative, 0);
            if (directStep) {
                positionStorage.unshift(xRelative, 0);
            } else {
                positionStorage.getVector(lastPosition, xRelative, 0);
                int index = positionStorage.indices[lastPosition];
                positionStorage.indices[lastPosition] = positionStorage.indices[0];
                positionStorage.indices[0] = index;
            }

            double ratio = 0.0;
            if (iter > 0) {
                add(size,
                        gradientStorage.vectorSet.vectors[gradientStorage.indices[0]],
                        gradientStorage.vectorSet.offsets[gradientStorage.indices[0]],
                        gradientStorage.vectorSet.vectors[gradientStorage.indices[1]],
                        gradientStorage.vectorSet.offsets[gradientStorage.indices[1]],
                        workVector, 0);
                scaleInto(size, workVector, 0, 0.5, workVector, 0);
                subtract(size,
                        positionStorage.vectorSet.vectors[positionStorage.indices[0]],
                        positionStorage.vectorSet.offsets[positionStorage.indices[0]],
                        positionStorage.vectorSet.vectors[positionStorage.indices[1]],
                        positionStorage.vectorSet.offsets[positionStorage.indices[1]],
                        step, 0);

                double lastStepLength = Math.sqrt(dot(size, step, 0, step, 0));
                double predictedChange = dot(size, workVector, 0, step, 0);
                double energyChange = fp - previousEnergy;
                ratio = 1.0;
                if (Math.abs(predictedChange) > 1e-07) {
                    ratio = energyChange / predictedChange;
                }

                // Adjust the trust radius by the ratio of the actual and the predicted energy change.
                rapidConvergence = ratio > 0.3;
                if (ratio < 0.3 || energyChange > 0.0) {
                    trustRadius /= goldenRatio;
                } else {
                    if (ratio > Math.sqrt(2.0) / 2.0) {
                        if (ratio > 0.9 && ratio < 1.1) {
                            trustRadius *= goldenRatio;
                        } else {
                            trustRadius *= 1.1;
                        }
                    }
                }

                if (directStep) {
                    trustRadius = Math.min(3.0 * lastStepLength, trustRadius);
                }
                trustRadius = Math.max(trustRadius, 0.001);
            }

            double residualRatio = -1.0;
            double smallestValue = 0.0;
            int rank = 0;
            boolean fullRank = true;
            if (rapidConvergence) {
                SubSpace positionSpace = new SubSpace(positionStorage);
                VectorSet shiftedBasis = new VectorSet(positionSpace.basis.count, positionSpace.basis.dimension,
                        positionSpace.basis.metric);
                for (int i = 0; i < shiftedBasis.count; i++) {
                    for (int j = 1; j < shiftedBasis.dimension; j += 2) {
                        shiftedBasis.vectors[i][shiftedBasis.offsets[i] + j] =
                                positionSpace.basis.vectors[i][positionSpace.basis.offsets[i] + j - 1];
                    }
                }
                SubSpace gradientSpace = new SubSpace(gradientStorage, shiftedBasis);
                Matrix overlap = vectorSetProduct(gradientSpace.basis, positionSpace.basis);
                eigenDecompose(overlap, 1e-07, subspaceTolerance);
                rank = overlap.stamp;
                if (overlap.stamp > 0) {
                    smallestValue = overlap.bottom.getElement(0, 0);
                    fullRank = overlap.cols == overlap.rows;
                    double[] gradientCoefficients = positionSpace.project(gradient);
                    double[] solution = rtsafeddong(overlap, gradientCoefficients, null, 0.0, constrainSolution, 0.0, 0.0,
                            smallestValue < 0.001 && overlap.stamp > 0);
                    double[] residual = positionSpace.toFullSpace(gradientCoefficients, 0, xRelative, 0);
                    residualRatio = Math.sqrt(dot(size, residual, 0, residual, 0) / size) / gradientRMS;
                    directStep = residualRatio <= residualRatioLimit && smallestValue > 0.0
                            && (fp <= lowestEnergy || residualRatio <= outlierLimit);
                    lowestEnergy = Math.min(fp, lowestEnergy);
                    xRelative = positionSpace.toFullSpace(solution, 0, residual, 0);
                    double[] coefficients = gather(positionSpace.subSet.size, positionSpace.subSet.indices, null, 0,
                            multiplyVectorSet(solution, positionSpace.basis), 0);
                    coefficients[0] += 1.0;
                    coefficients[0] -= 1.0;
                    copy(size, xRelative, 0, step, 0);
                    double stepLength = Math.sqrt(dot(size, step, 0, step, 0));
                    if (stepLength > trustRadius) {
                        scaleInto(size, step, 0, trustRadius / stepLength, step, 0);
                        directStep = false;
                    }
                    if (directStep) {
                        xRelative = gradientSpace.toFullSpace(solution, 0, xRelative, 0);
                    } else {
                        int firstIndex = positionSpace.subSet.indices[0];
                        lastPosition = indexOfMin(coefficients.length, coefficients, 0, false);
                    }
                } else {
                    directStep = true;
                    rapidConvergence = false;
                    fillZero(size, step, 0);
                    fillZero(size, xRelative, 0);
                }
            } else {
                directStep = true;
                fillZero(size, step, 0);
                fillZero(size, xRelative, 0);
            }

            // Should the GDIIS scheme be used to find the next position?
            boolean gdiis = Math.abs(1.0 - ratio) < 0.1 && directStep && rapidConvergence && rank > 1
                    && residualRatio > outlierLimit;
            if (gdiis) {
                directStep = false;
                SubSpace gradientSpace = new SubSpace(gradientStorage);
                double[] gradientCoefficients = gradientSpace.project(gradient);
                workVector = gradientSpace.toFullSpace(gradientCoefficients, 0, workVector, 0);
                double[] coefficients = gather(gradientSpace.subSet.size, gradientSpace.subSet.indices, null, 0,
                        multiplyVectorSet(gradientCoefficients, gradientSpace.basis), 0);
                coefficients[0] -= 1.0;
                scaleInto(coefficients.length, coefficients, 0, -1.0, coefficients, 0);
                if (debugLog != null) {
                    printVector("GDIIS coefficients", coefficients.length, coefficients, 0, debugLog);
                }
                VectorSet shiftedBasis = new VectorSet(gradientSpace.basis.count, gradientSpace.basis.dimension,
                        gradientSpace.basis.metric);
                for (int i = 0; i < shiftedBasis.count; i++) {
                    for (int j = 1; j < shiftedBasis.dimension; j += 2) {
                        shiftedBasis.vectors[i][shiftedBasis.offsets[i] + j - 1] =
                                -gradientSpace.basis.vectors[i][gradientSpace.basis.offsets[i] + j];
                    }
                }
                xRelative = new SubSpace(positionStorage, shiftedBasis).toFullSpace(gradientCoefficients, 0, xRelative, 0);
                if (!directStep) {
                    subtract(size, gradient, 0, workVector, 0, workVector, 0);
                    scaleInto(size, workVector, 0, -1.0, workVector, 0);
                    dot(size, workVector, 0, workVector, 0);
                }
            }
            if (directStep) {
                add(size, gradient, 0, xRelative, 0, xRelative, 0);
                if (rapidConvergence) {
                    double length = Math.sqrt(dot(size, xRelative, 0, xRelative, 0));
                    SubSpace gradientSpace = new SubSpace(gradientStorage);
                    workVector = gradientSpace.toFullSpace(gradientSpace.project(xRelative), 0, workVector, 0);
                    subtract(size, xRelative, 0, workVector, 0, workVector, 0);
                    dot(size, workVector, 0, workVector, 0);
                    normalize(size, workVector, 0, workVector, 0);
                    double projection = 0.0;
                    if (length > 1e-07) {
                        projection = -dot(size, xRelative, 0, workVector, 0) / length;
                    }
                    double scale;
                    if (Math.abs(projection) > 1e-07) {
                        scale = length * projection;
                    } else {
                        scale = 0.0;
                    }
                    scaleInto(size, workVector, 0, scale, workVector, 0);
                } else {
                    scaleInto(size, xRelative, 0, -1.0, workVector, 0);
                }
                add(size, step, 0, workVector, 0, step, 0);
                double stepLength = Math.sqrt(dot(size, step, 0, step, 0));
                if (stepLength > trustRadius) {
                    // Limit the step to the trust radius.
                    double scale = trustRadius / stepLength;
                    scaleInto(size, step, 0, scale, step, 0);
                    if (scale < 1e-10 && iter > 50) {
                        debugLog.println("Step limit exceeded in ISOpt");
                        return fp;
                    }
                    debugLog.endSection();
                }
            }

            double stepRMS = Math.sqrt(dot(size, step, 0, step, 0) / size);
            if (debugLog.isEnabled()) {
                double currentGradientRMS = Math.sqrt(dot(size, gradient, 0, gradient, 0) / size);
                String output = " Opt: " + iter + " " + rank + " " +
                        Clean3D.formatNumber(smallestValue) + " " + Clean3D.formatNumber(residualRatio) + " " +
                        Clean3D.debugPrintout.formatDoubleWidth(10, 6, currentGradientRMS) + " " +
                        Clean3D.debugPrintout.formatDoubleWidth(10, 6, stepRMS) + " " +
                        Clean3D.debugPrintout.formatDoubleWidth(11, 7, fp) + " " + directStep + " " + fullRank + " " +
                        gdiis;
                debugLog.println(output);
                System.err.println(output);
                debugLog.endSectionLabel(output);
            } else {
                debugLog.endSection();
            }

            if (gradientRMS < convergenceThreshold && stepRMS < convergenceThreshold
                    && (rapidConvergence && directStep || gdiis)) {
                return fp;
            }
            add(size, variables, 0, step, 0, variables, 0);
            previousEnergy = fp;

            workingSpace.poolUsed = poolReservedBegin;

            // Wait while the calculation is paused, stop if it was cancelled.
            if (canceller != null) {
                // The loop continues only after isCancelled or isAborted turns true. Cancelled
                // ends the search, while aborted lets the next iteration run. An interrupt of the
                // waiting thread ends the search as well.
                while (!canceller.isCancelled() && !canceller.isAborted()) {
                    try {
                        // Polls every 50 ms.
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return fp;
                    }
                }
                if (canceller.isCancelled()) {
                    break;
                }
            }
        }
        if (verbose) {
            debugLog.println("Iteration limit reached in ISOpt");
        }
        return fp;
    }

    double conjugateGradientMinimize(double ftol, int[] iterationPointer, long timeLimit) {
        double epsilon = 1e-10;
        double initialValue = 0.0;
        double fret = initialValue;

        int numberOfDimensions = variables.length;

        double fp = initialValue;
        double fold = initialValue;

        double[] h = new double[numberOfDimensions];
        double[] q = new double[numberOfDimensions];
        double[] g = new double[numberOfDimensions];
        double[] step = new double[2];
        double[] xTemp = new double[numberOfDimensions];
        double previousStepLength = 1;

        int restart = 25;

        double maxStepLength = 0.01;

        int iter;
        boolean restartSearch;
        double beta;

        fixedMask.set(3);
        fixedMask.set(0);
        fixedMask.set(1);

        fp = function.evaluate(fixedMask);
        fold = fp;

        for (int i = 0; i < numberOfDimensions; i++) {
            q[i] = gradient[i];
        }

        for (int j = 0; j < numberOfDimensions; j++) {
            h[j] = -q[j];
            q[j] = g[j] = h[j];
        }

        for (iter = 0; iter < maxSteps; iter++) {
            if (verbose) {
                debugLog.beginSection("empty");
            }
            if (hasTimeLimit) {
                if (System.currentTimeMillis() - this.timeLimitMillis > timeLimit) {
                    if (verbose) {
                        debugLog.println("Time limit reached in Optimization.");
                    }
                    iter = maxSteps;
                }
            }
            restartSearch = false;
            iterationPointer[0] = iter;
            if (enabled) {
                double steplength = previousStepLength;
                double localMaxStepLength = maxStepLength;
                double fact = Math.sqrt(dotProduct(q, q) / numberOfDimensions);
                steplength *= Math.min(1.0, localMaxStepLength / (steplength * fact));
                for (int i = 0; i < numberOfDimensions; i++) {
                    q[i] *= steplength;
                }

                for (int i = 0; i < numberOfDimensions; i++) {
                    xTemp[i] = variables[i];
                }
                fret = lineSearchDebug(q, step);
                previousStepLength = steplength * step[0];
                for (int i = 0; i < numberOfDimensions; i++) {
                    q[i] *= step[0];
                }
                // Limit the RMS of the step to the maximum step length.
                steplength = previousStepLength;
                localMaxStepLength = Math.min(1.0, maxStepLength / Math.sqrt(dotProduct(q, q) / numberOfDimensions));
                previousStepLength = 1.0;
                fact = localMaxStepLength;
                for (int i = 0; i < numberOfDimensions; i++) {
                    variables[i] = xTemp[i] + fact * q[i];
                }
                steplength *= fact;
                previousStepLength = steplength;

                fixedMask.set(3);
            }
            if (fold - fp <= epsilon) {
                restartSearch = true;
            }
            int iterationNumber = iterationPointer[0] + 1;
            if (iterationNumber % restart == 0) {
                restartSearch = true;
            }
            fold = Math.min(fold, fp);

            fixedMask.set(3);
            fixedMask.set(0);
            fixedMask.set(1);

            fp = function.evaluate(fixedMask);

            for (int i = 0; i < numberOfDimensions; i++) {
                q[i] = gradient[i];
            }

            double den = 0.0;
            double num = 0.0;
            for (int j = 0; j < numberOfDimensions; j++) {
                den += h[j] * h[j];
                num += (q[j] + h[j]) * q[j];
            }

            if (verbose) {
                debugLog.println(" Opt: " + restartSearch + " " + iter + " " + Math.sqrt(den / numberOfDimensions) + " " +
                        fp);
                debugLog.endSectionLabel(" Opt: " + restartSearch + " " + iter + " " + Math.sqrt(den / numberOfDimensions) + " " +
                        fp);
            }

            double rms = Math.sqrt(den / numberOfDimensions);
            if (rms < ftol) {
                return fret;
            }
            beta = num / den;

            for (int j = 0; j < numberOfDimensions; j++) {
                h[j] = -q[j];
                if (restartSearch) {
                    beta = 0.0;
                }
                q[j] = g[j] = h[j] + beta * g[j];
            }

            // Wait while the calculation is paused, stop if it was cancelled.
            if (canceller != null) {
                while (!canceller.isCancelled() && !canceller.isAborted()) {
                }
                if (canceller.isCancelled()) {
                    break;
                }
            }
        }
        if (verbose) {
            debugLog.println(" Iteration limit reached in CGMin");
        }
        return fp;
    }

    static public interface FunctionOptimization {

        static final int FLAG_ENERGY = 0;
        static final int FLAG_GRADIENT = 1;
        static final int FLAG_HESSIAN = 2;
        static final int FLAG_DEBUG = 3;

        int dimension();

        /* Get the log for debug printout. */
        Clean3D.debugPrintout getLog();

        /* Return values of the variables. */
        double[] getInitialValues();

        /* Return gradients of the variables. */
        double[] getGradient();

        double evaluate(BitSet flags);

        public double evaluateAlong(double lambda, double[] direction);

        public double directionalDerivative(double lambda, double[] p);
    }
    boolean debugprint = true;
    double[] x2;
    
    /**
     * Computes the step -g / (eigenvalue + lambda) in the eigenvector basis of the matrix and,
     * when requested, iterates the shift lambda so that the step fits the given radius.
     */
    double[] rtsafeddong(Matrix matrix, double[] ginp, double[] pinp, double lambda, boolean absEigen, double maxStep, double accuracy, boolean adjustLambda) {
        final int NITS = 1000;
        double minlambda = 0.0;
        double maxlambda = 1000.0;
        double damp = 1.0;
        if (!absEigen) {
            minlambda = Math.max(0.0, -matrix.bottom.getElement(0, 0) + 0.001);
            maxlambda = 1000.0 - matrix.bottom.getElement(0, 0);
        }
        if (adjustLambda) {
            lambda = Math.min(Math.max(minlambda, lambda), maxlambda);
        }
        if (pinp == null) {
            pinp = new double[ginp.length];
        }
        final double accch = 1.0E-7;
        boolean done = false;
        int np = matrix.stamp;
        double[] gd = multiplyVector(matrix.left, ginp);
        final double[] delta = new double[matrix.stamp];
        double lastlambda = lambda;
        double prevlambda = lambda;
        double madd = 0.0;
        final double accls = 1.0E-4;
        for (int iter = 0; iter < NITS && !done; ++iter) {
            for (int i = 0; i < np; ++i) {
                double eigen = matrix.bottom.getElement(i, i);
                if (absEigen) {
                    eigen = Math.abs(eigen);
                }
                double denom = eigen + lambda;
                double inv;
                if (Math.abs(denom) <= accch) {
                    inv = 0.0;
                }
                else {
                    inv = 1.0 / denom;
                }
                delta[i] = -gd[i] * inv;
            }
            if (adjustLambda) {
                double ala = -dot(np, delta, 0, gd, 0);
                if (maxStep > 0.0) {
                    ala = Math.max(ala, lastlambda * Math.sqrt(dot(np, delta, 0, delta, 0) / np) / maxStep);
                }
                double target = Math.min(Math.max(minlambda, ala), maxlambda);
                // damp the update when the target lambda stops moving
                if (!(Math.abs(target) <= accch) && Math.abs((target - prevlambda) / target) <= accls) {
                    damp *= Math.sqrt(2.0) / 2.0;
                }
                double step = target - lastlambda;
                lambda = lastlambda + damp * step;
                prevlambda = lastlambda;
                lastlambda = lambda;
                done = Math.abs(lambda) <= accch;
                if (!done) {
                    done = Math.abs(step / lambda) <= accls;
                }
            }
            else {
                done = true;
            }
        }
        if (matrix.top.rows != matrix.stamp) {}
        applyVectorInto(matrix.top, delta, 0, pinp, 0);
        return pinp;
    }
    
    double dotProduct(final double[] v1, final double[] v2) {
        final int l1 = v1.length;
        final int l2 = v2.length;
        double ret = 0.0;
        final int lm = (l1 < l2) ? l1 : l2;
        for (int i = 0; i < lm; ++i) {
            ret += v1[i] * v2[i];
        }
        return ret;
    }
    
    double lspline(final double[] x, final double[] direction) {
        final double accuracy = 2.0E-4;
        final double startpar = 0.0;
        final int ln = x.length;
        final double[] nx = new double[ln];
        final double[] nb = new double[ln];
        for (int i = 0; i < ln; ++i) {
            // The copies keep the search from moving x and direction before the step is known.
            nx[i] = x[i];
            nb[i] = direction[i];
        }
        final double[] ax = new double[3];
        final double[] ay = new double[3];
        final double[] prob = new double[2];
        ax[0] = 0.0;
        ax[1] = 1.0;
        prob[0] = 0.0;
        prob[1] = accuracy;
        this.mnbrak2(ax, ay, nx, nb);
        final double ret = this.rbrent2(ax, prob, nx, nb);
        for (int i = 0; i < ln; ++i) {
            // direction becomes the step actually taken, prob[0] times the direction, and x advances
            // by it.
            direction[i] *= prob[0];
            x[i] += direction[i];
        }
        return ret;
    }
    
    double measureFunction(final double alpha, final double[] gd, final double[] dir) {
        final int i = gd.length;
        final double[] gg = new double[i];
        for (int u = 0; u < i; ++u) {
            gg[u] = gd[u] + alpha * dir[u];
        }
        return this.value(gg);
    }
    
    double valueonpoint(final double x, final double[] gd) {
        return this.function.evaluateAlong(x, gd);
    }
    
    void mnbrak2(final double[] ax, final double[] ay, final double[] gd, final double[] gb) {
        final double GOLD = 1.618034;
        final int NITS = 100;
        final double TINY = 1.0E-20;
        double dum = 0.0;
        ay[0] = this.measureFunction(ax[0], gd, gb);
        ay[1] = this.measureFunction(ax[1], gd, gb);
        ax[2] = ax[1] + GOLD * (ax[1] - ax[0]);
        ay[2] = this.measureFunction(ax[2], gd, gb);
    }
    
    void mnbrak3(final double[] ax, final double[] ay, final double[] x) {
        final double GOLD = 1.618034;
        final int NITS = 100;
        final double TINY = 1.0E-20;
        double dum = 0.0;
        ay[0] = this.valueonpoint(ax[0], x);
        ay[1] = this.valueonpoint(ax[1], x);
        ax[2] = ax[1] + GOLD * (ax[1] - ax[0]);
        ay[2] = this.valueonpoint(ax[2], x);
    }
    
    double rbrent2(final double[] bObj, final double[] rObj, final double[] gb, final double[] ge) {
        final double ZERO = 1.0E-10;
        final double CGOLD = 0.381966;
        double a = 0.0;
        double b = 0.0;
        double d = 0.0;
        double e = 0.0;
        a = ((bObj[0] < bObj[2]) ? bObj[0] : bObj[2]);
        b = ((bObj[0] > bObj[2]) ? bObj[0] : bObj[2]);
        double x = bObj[1];
        double v = x;
        double w = x;
        double fx = this.measureFunction(x, gb, ge);
        double fv = fx;
        double fw = fx;
        for (int jpt = 0; jpt < this.maxIterations; ++jpt) {
            final double xm = 0.5 * (a + b);
            final double tol1 = rObj[1] * Math.abs(x) + ZERO;
            final double tol2 = 2.0 * tol1;
            if (Math.abs(x - xm) <= tol2 - 0.5 * (b - a)) {
                rObj[0] = x;
                return fx;
            }
            if (Math.abs(e) > tol1) {
                double r = (x - w) * (fx - fv);
                double q = (x - v) * (fx - fw);
                double p = (x - v) * q - (x - w) * r;
                q = 2.0 * (q - r);
                if (q > 0.0) {
                    p = -p;
                }
                q = Math.abs(q);
                final double etemp = e;
                e = d;
                if (Math.abs(p) >= Math.abs(0.5 * q * etemp) || p <= q * (a - x) || p >= q * (b - x)) {
                    d = CGOLD * (e = ((x >= xm) ? (a - x) : (b - x)));
                }
                else {
                    d = p / q;
                    final double u = x + d;
                    if (u - a < tol2 || b - u < tol2) {
                        d = copySign(tol1, xm - x);
                    }
                }
            }
            else {
                d = CGOLD * (e = ((x >= xm) ? (a - x) : (b - x)));
            }
            final double u = (Math.abs(d) >= tol1) ? (x + d) : (x + copySign(tol1, d));
            final double fu = this.measureFunction(u, gb, ge);
            if (fu <= fx) {
                if (u >= x) {
                    a = x;
                }
                else {
                    b = x;
                }
                v = w;
                w = x;
                x = u;
                fv = fw;
                fw = fx;
                fx = fu;
            }
            else {
                if (u < x) {
                    a = u;
                }
                else {
                    b = u;
                }
                if (fu <= fw || w == x) {
                    v = w;
                    w = u;
                    fv = fw;
                    fw = fu;
                }
                else if (fu <= fv || v == x || v == w) {
                    v = u;
                    fv = fu;
                }
            }
        }
        rObj[0] = x;
        if (this.verbose) {
            Optimization.debugLog.println("Iteration limit reached in brent");
        }
        return fx;
    }
    
    /**
     * Same Brent search as rbrent2, but values come from function.evaluateAlong with xorig, so function
     * must be set.
     */
    double rbrent3(final double[] bObj, final double[] rObj, final double[] xorig) {
        final double ZERO = 1.0E-10;
        final double CGOLD = 0.381966;
        double a = 0.0;
        double b = 0.0;
        double d = 0.0;
        double e = 0.0;
        a = ((bObj[0] < bObj[2]) ? bObj[0] : bObj[2]);
        b = ((bObj[0] > bObj[2]) ? bObj[0] : bObj[2]);
        double x = bObj[1];
        double v = x;
        double w = x;
        double fx = this.valueonpoint(x, xorig);
        double fv = fx;
        double fw = fx;
        for (int i = 0; i < this.maxIterations; ++i) {
            final double xm = 0.5 * (a + b);
            final double tol1 = rObj[1] * Math.abs(x) + ZERO;
            final double tol2 = 2.0 * tol1;
            if (Math.abs(x - xm) <= tol2 - 0.5 * (b - a)) {
                rObj[0] = x;
                return fx;
            }
            if (Math.abs(e) > tol1) {
                double r = (x - w) * (fx - fv);
                double q = (x - v) * (fx - fw);
                double p = (x - v) * q - (x - w) * r;
                q = 2.0 * (q - r);
                if (q > 0.0) {
                    p = -p;
                }
                q = Math.abs(q);
                final double etemp = e;
                e = d;
                if (Math.abs(p) >= Math.abs(0.5 * q * etemp) || p <= q * (a - x) || p >= q * (b - x)) {
                    d = CGOLD * (e = ((x >= xm) ? (a - x) : (b - x)));
                }
                else {
                    d = p / q;
                    final double u = x + d;
                    if (u - a < tol2 || b - u < tol2) {
                        d = copySign(tol1, xm - x);
                    }
                }
            }
            else {
                d = CGOLD * (e = ((x >= xm) ? (a - x) : (b - x)));
            }
            final double u = (Math.abs(d) >= tol1) ? (x + d) : (x + copySign(tol1, d));
            final double fu = this.valueonpoint(u, xorig);
            if (fu <= fx) {
                if (u >= x) {
                    a = x;
                }
                else {
                    b = x;
                }
                v = w;
                w = x;
                x = u;
                fv = fw;
                fw = fx;
                fx = fu;
            }
            else {
                if (u < x) {
                    a = u;
                }
                else {
                    b = u;
                }
                if (fu <= fw || w == x) {
                    v = w;
                    w = u;
                    fv = fw;
                    fw = fu;
                }
                else if (fu <= fv || v == x || v == w) {
                    v = u;
                    fv = fu;
                }
            }
        }
        rObj[0] = x;
        if (this.verbose) {
            Optimization.debugLog.println("Iteration limit reached in brent");
        }
        return fx;
    }
    
    double lsplineddong(final double[] x, final double[] direction) {
        final double accuracy = 2.0E-4;
        final double startpar = 0.0;
        final int ln = x.length;
        final double[] nx = new double[ln];
        final double[] nb = new double[ln];
        for (int i = 0; i < ln; ++i) {
            nx[i] = x[i];
            nb[i] = direction[i];
        }
        final double[] ax = new double[3];
        final double[] ay = new double[3];
        final double[] prob = new double[2];
        ax[0] = 0.0;
        ax[1] = 1.0;
        prob[0] = 0.0;
        prob[1] = accuracy;
        this.mnbrak2(ax, ay, nx, nb);
        final double ret = this.dbrent2(ax, prob, nx, nb);
        for (int i = 0; i < ln; ++i) {
            direction[i] *= prob[0];
            x[i] += direction[i];
        }
        return ret;
    }
    
    /**
     * x and direction are left unchanged. result[1] is overwritten with 2e-4 as the tolerance, and
     * result[0] receives the step.
     */
    double lineSearchDbrent(final double[] x, final double[] direction, final double[] result) {
        final double accuracy = 2.0E-4;
        final double startpar = 0.0;
        final int ln = x.length;
        final double[] nx = new double[ln];
        final double[] nb = new double[ln];
        for (int i = 0; i < ln; ++i) {
            nx[i] = x[i];
            nb[i] = direction[i];
        }
        final double[] ax = new double[3];
        final double[] ay = new double[3];
        ax[0] = 0.0;
        ax[1] = 1.0;
        result[0] = 0.0;
        result[1] = accuracy;
        this.mnbrak2(ax, ay, nx, nb);
        return this.dbrent2(ax, result, nx, nb);
    }
    
    /**
     * The length comes from variables, so variables must be set and forig must be at least that long.
     */
    double lineSearchDebug(final double[] forig, final double[] result) {
        final double accuracy = 2.0E-4;
        final double startpar = 0.0;
        final int ln = variables.length;
        final double[] funcpos = new double[21];
        final double[] funcdpos = new double[21];
        final double[] lambdas = new double[21];
        final double[] nx = new double[ln];
        for (int i = 0; i < ln; ++i) {
            nx[i] = forig[i];
        }
        final double[] ax = new double[3];
        final double[] ay = new double[3];
        ax[0] = 0.0;
        ax[1] = 1.0;
        result[0] = 0.0;
        result[1] = accuracy;
        this.mnbrak3(ax, ay, nx);
        final double ret = this.minimizeBrent(ax, result, nx);
        if (Optimization.debugLog.isEnabled()) {
            // sample the function and its derivative over the bracket
            final double db = (ax[2] - ax[0]) / 20.0;
            for (int j = 0; j < 21; ++j) {
                lambdas[j] = ax[0] + j * db;
                funcpos[j] = valueonpoint(lambdas[j], nx);
                funcdpos[j] = this.valueAlong(lambdas[j], nx);
            }
            Optimization.debugLog.println("Step line search:" + result[0]);
            Optimization.debugLog.printVector(funcpos);
            Optimization.debugLog.printVector(funcdpos);
            Optimization.debugLog.printVector(lambdas);
            return ret;
        }
        return ret;
    }
    
    double dbrent2(final double[] bObj, final double[] rObj, final double[] gd, final double[] dir) {
        final double ZERO = 1.0E-10;
        double e = 0.0;
        double d = 0.0;
        double a = (bObj[0] < bObj[2]) ? bObj[0] : bObj[2];
        double b = (bObj[0] > bObj[2]) ? bObj[0] : bObj[2];
        double x = bObj[1];
        double v = x;
        double w = x;
        double fx = this.measureFunction(x, gd, dir);
        double fv = fx;
        double fw = fx;
        double dx = this.numericalDerivative(x, gd, dir);
        double dv = dx;
        double dw = dx;
        for (int iteration = 0; iteration < this.maxIterations; ++iteration) {
            final double xm = 0.5 * (a + b);
            final double tol1 = rObj[1] * Math.abs(x) + ZERO;
            final double tol2 = 2.0 * tol1;
            if (Math.abs(x - xm) <= tol2 - 0.5 * (b - a) || b - x < b * 0.05) {
                rObj[0] = x;
                Optimization.debugLog.println("Dbrent #1: " + x + " in " + iteration + " steps.");
                return fx;
            }
            if (Math.abs(e) > tol1) {
                double d2 = 2.0 * (b - a);
                double d3 = d2;
                if (dw != dx) {
                    d2 = (w - x) * dx / (dx - dw);
                }
                if (dv != dx) {
                    d3 = (v - x) * dx / (dx - dv);
                }
                final double u2 = x + d2;
                final double u3 = x + d3;
                final boolean ok1 = (a - u2) * (u2 - b) > 0.0 && dx * d2 <= 0.0;
                final boolean ok2 = (a - u3) * (u3 - b) > 0.0 && dx * d3 <= 0.0;
                final double olde = e;
                e = d;
                if (!ok1 && !ok2) {
                    e = ((dx >= 0.0) ? (a - x) : (b - x));
                    d = 0.5 * e;
                }
                else {
                    if (ok1 && ok2) {
                        d = ((Math.abs(d2) < Math.abs(d3)) ? d2 : d3);
                    }
                    else if (ok1) {
                        d = d2;
                    }
                    else {
                        d = d3;
                    }
                    if (Math.abs(d) <= Math.abs(0.5 * olde)) {
                        final double u4 = x + d;
                        if (u4 - a < tol2 || b - u4 < tol2) {
                            d = copySign(tol1, xm - x);
                        }
                    }
                    else {
                        e = ((dx >= 0.0) ? (a - x) : (b - x));
                        d = 0.5 * e;
                    }
                }
            }
            else {
                e = ((dx >= 0.0) ? (a - x) : (b - x));
                d = 0.5 * e;
            }
            double u;
            double fu;
            if (Math.abs(d) >= tol1) {
                u = x + d;
                fu = this.measureFunction(u, gd, dir);
            }
            else {
                u = x + copySign(tol1, d);
                fu = this.measureFunction(u, gd, dir);
                if (fu > fx) {
                    rObj[0] = x;
                    Optimization.debugLog.println("Dbrent #2: " + x + " in " + iteration + " steps.");
                    return fx;
                }
            }
            final double du = this.numericalDerivative(u, gd, dir);
            if (fu <= fx) {
                if (u >= x) {
                    a = x;
                }
                else {
                    b = x;
                }
                v = w;
                fv = fw;
                dv = dw;
                w = x;
                fw = fx;
                dw = dx;
                x = u;
                fx = fu;
                dx = du;
            }
            else {
                if (u < x) {
                    a = u;
                }
                else {
                    b = u;
                }
                if (fu <= fw || w == x) {
                    v = w;
                    dv = dw;
                    w = u;
                    fv = fw;
                    fw = fu;
                    dw = du;
                }
                else if (fu <= fv || v == x || v == w) {
                    v = u;
                    fv = fu;
                    dv = du;
                }
            }
        }
        // On reaching maxIterations, rObj[0] keeps its entry value and 0.0 is returned rather than a
        // function value.
        if (this.verbose) {
            Optimization.debugLog.println("Iteration limit reached in dbrent");
        }
        return 0.0;
    }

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
		double lowEnu = (bracket[0] < bracket[2])?bracket[0]:bracket[2];
		double highEnu = (bracket[0] > bracket[2])?bracket[0]:bracket[2];
		double start = bracket[1];
		double v = start, w = start, x = start;		// vertices of current 3-point bracketing
		double f = valueonpoint(x, direction);
		double ex = f, ev = f, ew = f;	// corresponding values
		double df = valueAlong(x, direction);
		double dx = df, dv = df, dw = df;	// corresponding derivatives (in given direction)

		for (int i = 0; i < maxIterations; i++) {

			double xm = 0.5*(lowEnu + highEnu); // midpoint of the bracket
			double tol1 = tolerance[1] * Math.abs (x) + epsilon;
			double tol2 = 2.0 * tol1;

			if (Math.abs(x-xm) <= tol2 - 0.5 * (highEnu - lowEnu) || (highEnu-x) < highEnu*0.05) {
				tolerance[0] = x;
				debugLog.println("Dbrent #1: "+x+" in "+i+" steps.");
				return ex;
			}
			if (Math.abs (etemp) > tol1) {
				// secant steps from the derivatives at w and at v
				double dEnergy = 2.0 * (highEnu - lowEnu);
				double dEnergyTest = dEnergy;
				if (dw != dx) dEnergy = (w - x) * dx / (dx - dw);
				if (dv != dx) dEnergyTest = (v - x) * dx / (dx - dv);
				double workxStep	= x + dEnergy;
				double workxStepTest = x + dEnergyTest;

				boolean dEnergyInRange	 = ((lowEnu - workxStep	) * (workxStep	 - highEnu) > 0.0)
					&& (dx * dEnergy	 <= 0.0);
				boolean dEnergyTestInRange = ((lowEnu - workxStepTest) * (workxStepTest - highEnu) > 0.0)
					&& (dx * dEnergyTest <= 0.0);

				double olde = etemp;
				etemp = step;
				if (!dEnergyInRange && !dEnergyTestInRange) { // no acceptable secant step, so bisect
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

					if (Math.abs (step) <= Math.abs (0.5 * olde)) {
						workxStep	 = x + step;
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
				f2 = valueonpoint(workx,direction);
			} else {
				workx = x + copySign(tol1, step);
				f2 = valueonpoint(workx,direction);
				if(f2 > ex){
					tolerance[0] = x;
					debugLog.println("Dbrent #2: "+x+" in "+i+" steps.");
					return ex;
				}
			}
			double dEnergy		 = valueAlong(workx,direction);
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
		double[] q = new double[S.count + S.dimension];
		int qo = S.count;
		for (int i = 0; i < S.count; i++) {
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
		if (M.flags.get(2) && S.flags.get(2)) {
			if (M.metric == S.metric) {
				metric = M.metric;
			}
		}
		int dim = M.dimension;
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
		if (t < 0) {
			t = 0;
		}
		else {
			t = Math.sqrt(t);
		}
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
		if (log != null) {
			log.println(s);
			for (int i = 0; i < nc; i++) {
				log.print(Clean3D.debugPrintout.formatDoubleWidth(8, 4, x[offset + i]));
			}
			log.newLine();
		}
		else printVector(s, nc, x, offset);
	}

	public static double[] addScaled(int n,
			double[] m1, int m1_offset,
			double s,
			double[] m2, int m2_offset,
			double[] res, int res_offset) {
		if (res == null) {
			res = new double[n];
		}
		for (int i = 0; i < n; i++) {
			res[res_offset + i] = m1[m1_offset + i] + s * m2[m2_offset + i];
		}
		return res;

	}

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
                scaleInto( mb.cols, mb.data, mb.offset + mb.rowOffset( i ),
                        ma.getElement( i, i ), mc.data, mc.offset + mc.rowOffset( i ) );
        }
        else if ( !mc.flags.get( 3 ) && !mc.flags.get( 2 ) )
        {
            for ( int ti = 0; ti < ncb; ti++ )
            {
                mb.getColumnInto( ti, tmpard, 0 );

                for ( int i = 0; i < nrp; ++i )
                {
                    int aoffset = ma.offset + i * ma.cols;
                    mc.data[ mc.offset + i * mc.cols + ti ] = dot( mb.rows,
                            ma.data, aoffset, tmpard, 0 );
                }
            }
        }
        else if ( mc.flags.get( 3 ) || mc.flags.get( 2 ) )
        {
            mc.flags.set( 1 );

            for ( int ti = 0; ti < ncb; ti++ )
            {
                mb.getColumnInto( ti, tmpard, 0 );

                for ( int i = 0; i <= ti; ++i )
                {
                    int aoffset = ma.offset + i * ma.cols;
                    mc.setElement( i, ti,
                            dot( mb.rows, ma.data, aoffset, tmpard, 0 ) );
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
                    mc.data[ mc.offset + bi * mc.cols + ai ] = rowDot( ma, bi, mb, ai );
                }
            }
        }
        else if ( mc.flags.get( 3 ) || mc.flags.get( 2 ) )
        {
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
                    mc.data[ mc.offset + ai * mc.cols + bi ] = dot( ma.rows, mb.data, boffset,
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
                    mc.setElement( ai, bi, dot( ma.rows, mb.data, boffset, tmpar, 0 ) );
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
        L = Math.min( mat.cols, L );

        if ( mat.flags.get( 4 ) )
        {
            multiplyElementwise( L, mat.data, mat.offset, v, offset, w, r );
            return w;
        }
        if ( mat.flags.get( 2 ) && mat.flags.get( 1 ) )
        {
            // packed lower triangle of a symmetric matrix
            int msize = Math.min( mat.cols, M );
            fillZero( M, w, r );

            int mi = 0;
            double e;
            for ( int i = 0; i < msize; ++i )
            {
                for ( int j = 0; j < i; j++ )
                {
                    e = mat.data[ mat.offset + mi++ ];
                    w[ r + i ] += v[ offset + j ] * e;
                    w[ r + j ] += v[ offset + i ] * e;
                }
                e = mat.data[ mat.offset + mi++ ];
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
                        val = dot( L, mat.data, mat.offset + i * mat.cols, v, offset );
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
        double[] c = multiplyVector( aa.left, b, N );
        c = divideElements( aa.stamp, c, 0, aa.bottom.data, aa.bottom.offset, c, 0 );
        return applyVectorInto( aa.top, c, 0, y, r );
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
        double[] c = multiplyVector( aa.top, b, N );
        c = divideElements( aa.stamp, c, 0, aa.bottom.data, aa.bottom.offset, c, 0 );
        return applyVectorInto( aa.left, c, 0, y, r );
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
        return multiplyDense( mat.cols, y, offset, mat.rows, mat.data, mat.offset, wka,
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
        if ( mat.capacity == to.capacity )
        {
            copy( mat.capacity, mat.data, mat.offset, to.data, to.offset );
            if ( mat.flags.get( 7 ) )
            {
                int offset = 0;
                if ( to.bottom != null )
                {
                    offset = to.bottom.offset;
                }
                copy( mat.bottom.capacity, mat.bottom.data, mat.bottom.offset,
                        to.bottom.data, offset );
                if ( to.left != null )
                {
                    offset = to.left.offset;
                }
                copy( mat.left.capacity, mat.left.data, mat.left.offset,
                        to.left.data, offset );
                if ( to.top != null )
                {
                    offset = to.top.offset;
                }
                copy( mat.top.capacity, mat.top.data, mat.top.offset,
                        to.top.data, offset );
            }
            if ( mat.right != null )
            {
                int offset = 0;
                if ( to.right != null )
                {
                    offset = to.right.offset;
                }
                copy( mat.right.capacity, mat.right.data, mat.right.offset,
                        to.right.data, offset );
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
        if ( aa.bottom == null )
        {
            return;
        }
        int loop = 0;
        int last = aa.bottom.rows;
        for ( int i = 0; i < aa.bottom.rows; i++ )
        {
            double val = aa.bottom.getElement( i, i );
            if ( Math.abs( val ) > tol )
            {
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
            aa.bottom.removeRows( loop, range );
            if (aa.left != null )
                aa.left.removeRows( loop, range );
            if (aa.top != null && aa.top != aa.left)
                aa.top.removeRows( loop, range );
        }
        aa.stamp = aa.bottom.rows;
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
        if ( mat.flags.get( 7 ) )
        {
            return;
        }

        mat.stamp = Math.min( mat.rows, mat.cols );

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
                mat.top = mat.left;
                truncateEigen( mat, tol );
                forcedone = false;
            }
            else
            {
                // decompose the product of the matrix with itself
                BitSet flgs = new BitSet( 8 );
                flgs.set( 2 );
                tmpMat = multiply( mat, mat, flgs );
                jacobiRotate( tmpMat );
                mat.stamp = tmpMat.rows;

                if ( mat.left != null )
                {
                    copyInto( tmpMat.left, mat.left );
                }
                else
                {
                    mat.left = copyMatrix( tmpMat.left );
                }
                if ( mat.bottom != null )
                {
                    copyInto( tmpMat.bottom, mat.bottom );
                }
                else
                {
                    mat.bottom = copyMatrix( tmpMat.bottom );
                }
                sortEigen( mat, RICTStep.debugInfo );
                truncateEigen( mat, tol );
                if ( mat.top != null )
                {
                    multiplyTransposeRightInto( mat.left, mat, mat.top );
                }
                else
                {
                    mat.top = multiplyTransposeRight( mat.left, mat );
                }
                mat.top.clearNegligible();
                forcedone = false;
                if ( mat.rows != mat.cols )
                {
                    for ( i = 0; i < mat.bottom.rows; i++ )
                    {
                        mat.bottom.setElement( i, i,
                                Math.sqrt( Math.abs( mat.bottom.getElement( i, i ) ) ) );
                    }
                }
                else
                {
                    for ( i = 0; i < mat.left.rows && !( forcedone ); i++ )
                    {
                        mag = Math.sqrt( Math.abs( mat.bottom.getElement( i, i ) ) );
                        mag2 = rowDot( mat.left, i, mat.top, i );
                        forcedone = ( !( forcedone ) && Math.abs( mag2 ) <= reorthotol )
                                || ( forcedone );

                        if ( mag2 < 0.0 )
                        {
                            scaleRow( mat.top, i, -1.0, mat.top, i );
                            mag = -mag;
                        }
                        mat.bottom.setElement( i, i, mag );
                    }
                }
                if ( forcedone )
                {
                    mat.symmetrize( 0 );
                }
                else
                {

                    sortEigen( mat );
                    truncateEigen( mat, tol );
                }
            }
        }
        mat.flags.set( 7 );
        if ( mat.stamp != mat.top.rows || mat.stamp != mat.left.rows )
        {
            int min = Math.min( Math.min( mat.left.rows, mat.top.rows ), mat.stamp );
            mat.stamp = min;
            mat.left.rows = min;
            mat.top.rows = min;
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

        if ( ( ma.bottom == null ) || ( ma.bottom.rows <= 0 ) )
        {
            return;
        }

        sortEigValVect sorter = new sortEigValVect( ma );

        // printDebug:  collect statistics/summary before marking and sort
        if ( d != null && d.enabled )
        {
            d.openTable();
            d.openRow();
            d.printBoldColSpanCell( ( ma.bottom.rows - 2 ), "Before sort" );
            d.openRow();

            for ( int i = 0; i < ma.bottom.rows - 2; i += 1 )
            {
                d.printCell( "" + Clean3D.debugPrintout.formatDouble( ma.bottom.getElement( i, i ) ) );
            }

            d.openRow();

            for ( int i = 0; i < ma.bottom.rows - 2; i += 1 )
            {
                d.printCell( "" + Clean3D.debugPrintout.formatDouble( ma.bottom.getElement( i + 1, i + 1 ) ) );
            }

            d.openRow();

            for ( int i = 0; i < ma.bottom.rows - 2; i += 1 )
            {
                d.printCell( "" + sorter.isGreater( i, i + 1 ) );
            }

            d.openRow();

            for ( int i = 0; i < ma.bottom.rows - 2; i += 1 )
            {
                d.printCell( "" + sorter.isGreater( i + 1, i ) );
            }

            d.closeTable();
        }

        // printDebug:  per each qs iteration, collect marks and prev values 
        // for comparison
        if ( d == null || !( d.enabled ) )
        {
            sort( 0, ma.bottom.rows - 1, sorter );
        }
        else
        {
            d.beginSection( "Detailed sort debug" );
            sortWithTrace( 0, ma.bottom.rows - 1, sorter, d, new SortableGetter()
            {
                private final Matrix  target = ma;

                public String getLabel( int index )
                {
                    return Clean3D.debugPrintout.formatDouble( target.bottom
                            .getElement( index, index ) );
                }
            } );
            d.endSection();
        }
        if ( !( isSorted( 0, ma.bottom.rows - 1, sorter ) ) )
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
            d.printBoldColSpanCell( ( ma.bottom.rows - 2 ), "After sort" );
            d.openRow();

            for ( int i = 0; i < ma.bottom.rows - 2; i += 1 )
            {
                d.printCell( "" + Clean3D.debugPrintout.formatDouble( ma.bottom.getElement( i, i ) ) );
            }

            d.openRow();

            for ( int i = 0; i < ma.bottom.rows - 2; i += 1 )
            {
                d.printCell( "" + Clean3D.debugPrintout.formatDouble( ma.bottom.getElement( i + 1, i + 1 ) ) );
            }

            d.openRow();

            for ( int i = 0; i < ma.bottom.rows - 2; i += 1 )
            {
                d.printCell( "" + sorter.isGreater( i, i + 1 ) );
            }

            d.openRow();

            for ( int i = 0; i < ma.bottom.rows - 2; i += 1 )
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
        double[][] ap = toArray( mat );

        double[] d = new double[ nwk ];
        double[] zm = new double[ nwk ];

        double t = 0.0, theta = 0.0, h = 0.0, g = 0.0, threshold = 0.0, tau = 0.0, sm = 0.0, s = 0.0, c = 0.0;

        Matrix u;
        if ( mat.left == null )
        {
            u = new Matrix( nwk, nwk );
            u.flags.set( 5 );
            mat.left = u;
        }
        else
        {
            u = mat.left;
        }

        for ( i = 0; i < nwk; i++ )
        {
            u.setElement( i, i, 1.0 );
        }

        Matrix v;
        if ( mat.bottom == null )
        {
            BitSet bs = new BitSet( 8 );
            bs.set( 4 );
            v = new Matrix( nwk, nwk, bs );
            mat.bottom = v;
        }
        else
        {
            v = mat.bottom;
        }

        for ( i = 0; i < nwk; i++ )
        {
            d[ i ] = ap[ i ][ i ];
            v.setElement( i, i, d[ i ] );
        }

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

            if ( Math.abs( sm ) < eigentol )
            {
                return;
            }

            if ( k < 4 )
            {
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

                    if ( k > 4 && Math.abs( aii ) + g == Math.abs( aii )
                            && Math.abs( ajj ) + g == Math.abs( ajj ) )
                    {
                        ap[ i ][ j ] = 0.0;
                    }
                    else if ( Math.abs( ap[ i ][ j ] ) > threshold )
                    {
                        h = ajj - aii;
                        if ( Math.abs( h ) + g == Math.abs( h ) )
                        {
                            t = ( ap[ i ][ j ] ) / h;
                        }
                        else
                        {
                            theta = 0.5 * h / ap[ i ][ j ];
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

                        h = t * ( ap[ i ][ j ] );
                        zm[ i ] -= h;
                        zm[ j ] += h;
                        v.setElement( i, i, aii - h );
                        v.setElement( j, j, ajj + h );
                        ap[ i ][ j ] = 0.0;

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
                            applyRotation( u, i, _j, j, _j, tau, s );
                        }

                        rotateCount++;
                    }
                }
            }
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
        arr[ i ][ j ] = ( val1 ) - s * ( val2 + val1 * tau );
        arr[ k ][ l ] = ( val2 ) + s * ( val1 - val2 * tau );
    }
    double[] values;

    public interface Sortable {
        boolean isGreater(int first, int second);

        void swap(int first, int second);
    }

    public interface SortableCallback {
        void onCompare(int left, int right);

        void onPivotSet(int pivot);

        void onMove(int from, int to);

        void onExchange(int left, int right);

        void onBeforeRecurse(int left, int right);

        void onAfterRecurse(int left, int right);

        void onDone(int left, int right);
    }

    static void applyRotation(
        Matrix matrix,
        int row1, int col1,
        int row2, int col2,
        double cosTheta, double sinTheta)
    {
        double va = matrix.data[matrix.offset + row1 * matrix.cols + col1];
        double vb = matrix.data[matrix.offset + row2 * matrix.cols + col2];
        matrix.data[matrix.offset + row1 * matrix.cols + col1] = va - sinTheta * (vb + va * cosTheta);
        matrix.data[matrix.offset + row2 * matrix.cols + col2] = vb + sinTheta * (va - vb * cosTheta);
    }

    static double[] crossProduct(double[] v, int vOffset, double[] w, int wOffset) {
        return crossProduct(v, vOffset, w, wOffset, null, 0);
    }

    static double[] crossProduct(double[] v, int vOffset, double[] w, int wOffset, double[] u, int uOffset) {
        double[] result = u;
        int resultOffset = uOffset;
        boolean needCopy = false;
        // when the output overlaps an input, compute into a temporary and copy it back afterwards
        if (u == null ||
            u == v && uOffset == vOffset ||
            u == w && uOffset == wOffset) {
            needCopy = u != null;
            u = new double[3];
            uOffset = 0;
            if (!needCopy) {
                result = u;
                resultOffset = uOffset;
            }
        }
        u[uOffset] = v[vOffset + 1] * w[wOffset + 2] - v[vOffset + 2] * w[wOffset + 1];
        u[uOffset + 1] = v[vOffset + 2] * w[wOffset] - v[vOffset] * w[wOffset + 2];
        u[uOffset + 2] = v[vOffset] * w[wOffset + 1] - v[vOffset + 1] * w[wOffset];
        if (needCopy) {
            copy(3, u, uOffset, result, resultOffset);
        }
        return result;
    }

    public static boolean isSorted(int left, int right, Sortable sortable) {
        for (int i = left; i < right; i++) {
            if (sortable.isGreater(i, i + 1)) {
                return false;
            }
        }
        return true;
    }

    public static void sort(int left, int right, Sortable sortable) {
        sort(left, right, sortable, null);
    }

    public static void sort(int left, int right, Sortable sortable, SortableCallback callback) {
        int i = left;
        int j = right;
        int pivot = (i + j) / 2;
        if (callback != null) {
            callback.onCompare(left, right);
            callback.onPivotSet(pivot);
        }
        while (true) {
            while (sortable.isGreater(pivot, i)) {
                i++;
            }
            while (sortable.isGreater(j, pivot)) {
                j--;
            }
            if (i <= j) {
                if (i != j) {
                    sortable.swap(i, j);
                    if (callback != null) {
                        callback.onMove(i, j);
                    }
                    if (pivot == i) {
                        pivot = j;
                        if (callback != null) {
                            callback.onPivotSet(pivot);
                        }
                    } else if (pivot == j) {
                        pivot = i;
                        if (callback != null) {
                            callback.onPivotSet(pivot);
                        }
                    }
                }
                i++;
                j--;
            }
            if (i > j) {
                if (callback != null) {
                    callback.onExchange(left, right);
                }
                if (left < j) {
                    if (callback != null) {
                        callback.onBeforeRecurse(left, j);
                    }
                    sort(left, j, sortable, callback);
                    if (callback != null) {
                        callback.onAfterRecurse(left, j);
                    }
                }
                if (i < right) {
                    if (callback != null) {
                        callback.onBeforeRecurse(i, right);
                    }
                    sort(i, right, sortable, callback);
                    if (callback != null) {
                        callback.onAfterRecurse(i, right);
                    }
                }
                if (callback != null) {
                    callback.onDone(left, right);
                }
                return;
            }
        }
    }

    public static void sortWithTrace(int left, int right, Sortable sortable, Clean3D.debugPrintout printout, final SortableGetter getter) {
        if (printout == null || !printout.enabled || getter == null) {
            sort(left, right, sortable);
            return;
        }
        printout.openTable();
        printout.printBoldColSpanCell(right - left + 2, "Detailed quicksort trace");
        sort(left, right, sortable,
            new SortableCallback() {
                private final Clean3D.debugPrintout out;
                private final int base;
                private final SortableGetter labels;

                {
                    out = printout;
                    base = left;
                    labels = getter;
                }

                public void onCompare(int left, int right) {
                    out.openRow();
                    out.printBoldCenteredCell("Invoked");
                    for (int i = base; i < left; i++) {
                        out.printCell("");
                    }
                    for (int i = left; i <= right; i++) {
                        out.printCell(labels.getLabel(i));
                    }
                }

                public void onPivotSet(int pivot) {
                    out.openRow();
                    out.printBoldCenteredCell("Set base");
                    for (int i = base; i < pivot; i++) {
                        out.printCell("");
                    }
                    out.printCell(labels.getLabel(pivot));
                }

                public void onMove(int from, int to) {
                    out.openRow();
                    out.printBoldCenteredCell("swap");
                    int low = Math.min(from, to);
                    int high = Math.max(from, to);
                    for (int i = base; i < low; i++) {
                        out.printCell("");
                    }
                    out.printCell(labels.getLabel(low));
                    if (high > low) {
                        for (int i = low + 1; i < high; i++) {
                            out.printCell("");
                        }
                        out.printCell(labels.getLabel(high));
                    }
                }

                public void onExchange(int left, int right) {
                    out.openRow();
                    out.printBoldCenteredCell("Swaps done");
                    for (int i = base; i < left; i++) {
                        out.printCell("");
                    }
                    for (int i = left; i <= right; i++) {
                        out.printCell(labels.getLabel(i));
                    }
                }

                public void onBeforeRecurse(int left, int right) {}

                public void onAfterRecurse(int left, int right) {}

                public void onDone(int left, int right) {
                    out.openRow();
                    out.printBoldCenteredCell("Done");
                    for (int i = base; i < left; i++) {
                        out.printCell("");
                    }
                    for (int i = left; i <= right; i++) {
                        out.printCell(labels.getLabel(i));
                    }
                }
            });
        printout.closeTable();
    }

    public static class RICTStep {
        public static final int INDEX_FIRST = 0;
        public static final int INDEX_SECOND = 1;
        public static final int INDEX_THIRD = 2;

        public int maxCycles = 40;
        public int cycle = -1;
        public double convergenceLimit = 1E-6;
        public double maxStep = 0.2;

        /*package*/ double computeCoordinate(int dimension, double[] coords, int[] spec) {
            int count = 0;
            int count1 = 0;
            int count2 = 0;
            int shift = 0;
            int type = spec[INDEX_FIRST] & RICT.TYPE_MASK;
            int param = 0;
            if (type < 3) {
                count = 1;
            } else if (type == 3) {
                count = 2;
            } else if (type == 4) {
                count = 3;
            } else {
                count = 4;
            }
            double result = 0;
            // 0-2: one Cartesian component, 3: bond length, 4: bond angle, 8: signed dihedral
            switch (type) {
            case 0:
                count2 = spec[INDEX_SECOND] * dimension;
                result = coords[count2];
                break;
            case 1:
                count1 = spec[INDEX_SECOND] * dimension;
                result = coords[count1 + 1];
                break;
            case 2:
                shift = spec[INDEX_SECOND] * dimension;
                result = coords[shift + 2];
                break;
            case 3:
                count2 = spec[INDEX_SECOND] * dimension;
                count1 = spec[INDEX_THIRD] * dimension;
                double[] dist = add(dimension, coords, count1, coords, count2);
                result = Math.sqrt(dot(dimension, dist, 0, dist, 0));
                break;
            case 4:
                count2 = spec[INDEX_SECOND] * dimension;
                count1 = spec[INDEX_THIRD] * dimension;
                shift = spec[3] * dimension;
                double[] a = add(dimension, coords, count1, coords, count2);
                double[] b = add(dimension, coords, count1, coords, shift);
                a = normalizedCopy(dimension, a, 0, null);
                b = normalizedCopy(dimension, b, 0, null);
                result = Math.acos(Math.max(-1, Math.min(1, dot(dimension, a, 0, b, 0))));
                break;
            case 8:
                count2 = spec[INDEX_SECOND] * dimension;
                count1 = spec[INDEX_THIRD] * dimension;
                shift = spec[3] * dimension;
                int offset = spec[4] * dimension;
                double[] r1 = add(dimension, coords, count2, coords, count1);
                double[] r2 = add(dimension, coords, count1, coords, shift);
                double[] r3 = add(dimension, coords, shift, coords, offset);
                r1 = normalizedCopy(dimension, r1, 0, null);
                r2 = normalizedCopy(dimension, r2, 0, null);
                r3 = normalizedCopy(dimension, r3, 0, null);
                double[] n1 = normalizedCopy(dimension, crossProduct(r1, 0, r2, 0), 0, null);
                double[] n2 = normalizedCopy(dimension, crossProduct(r2, 0, r3, 0), 0, null);
                result = Math.acos(Math.max(-1, Math.min(1, dot(dimension, n1, 0, n2, 0))));
                double[] rr = crossProduct(n1, 0, n2, 0);
                if (dot(dimension, r2, 0, rr, 0) > 0) {
                    result *= -1;
                }
                break;
            default:
                break;
            }
            return result;
        }

        /*package*/ double[] computeCoordinates(
                int atomCount,
                int dimension,
                int internalCount,
                double[] coords,
                int[][] specs,
                double[] result)
        {
            if (result == null) {
                result = new double[internalCount];
            }
            for (int k = 0; k < internalCount; k++) {
                result[k] = computeCoordinate(dimension, coords, specs[k]);
            }
            return result;
        }

        /*package*/ double[] computeDifferences(
                int atomCount,
                int dimension,
                int internalCount,
                double[] coords,
                int[][] specs,
                double[] targets,
                double[] result)
        {
            double maxTorsionDelta = 0.05;
            if (result == null) {
                result = new double[internalCount];
            }
            for (int k = 0; k < internalCount; k++) {
                result[k] = targets[k] - computeCoordinate(dimension, coords, specs[k]);
                if ((specs[k][INDEX_FIRST] & RICT.TYPE_MASK) == RICT.TORSION) {
                    // wrap dihedral differences into [-pi, pi] and limit the step
                    while (result[k] > Math.PI) {
                        result[k] -= Math.PI * 2;
                    }
                    while (result[k] < -Math.PI) {
                        result[k] += Math.PI * 2;
                    }
                    result[k] = Math.max(Math.min(maxTorsionDelta, result[k]), -maxTorsionDelta);
                }
            }
            return result;
        }

        /*package*/ Matrix computeJacobian(
                int atomCount,
                int atomIndex,
                int dimension,
                int dofCount,
                double[] coords,
                int[][] specs,
                Matrix result)
        {
            boolean verbose = debugInfo != null;
            if (dimension != 3) {
                return null;
            }
            if (result == null) {
                result = new Matrix(dimension, dofCount);
            }
            int atomStride = dimension * atomCount;
            result.flags.clear(7);
            result.rows = dimension;
            result.cols = dofCount;
            double[] scratchD = new double[4 * dimension];
            int count = 0;
            int count1 = 0;
            int count2 = 0;
            int shift = 0;

            for (int internal = 0; internal < dofCount; internal++) {
                fillZero(scratchD.length, scratchD, 0);
                int type = specs[internal][INDEX_FIRST] & RICT.TYPE_MASK;
                int param = 0;
                if (type < 3) {
                    count = 1;
                } else if (type == 3) {
                    count = 2;
                } else if (type == 4) {
                    count = 3;
                } else {
                    count = 4;
                }
                if (type == 0) {
                    scratchD[0] = 1;
                }
                if (type == 1) {
                    scratchD[1] = 1;
                }
                if (type == 2) {
                    scratchD[2] = 1;
                }
                if (type == 3) {
                    int first = specs[internal][1] * dimension;
                    double[] bond = normalizedCopy(dimension,
                            add(dimension, coords, specs[internal][2] * dimension, coords, first), 0, null);
                    subtract(dimension, scratchD, 0, bond, 0, scratchD, 0);
                    add(dimension, scratchD, dimension, bond, 0, scratchD, dimension);
                }
                if (type == 4) {
                    int first = specs[internal][1] * dimension;
                    int second = specs[internal][2] * dimension;
                    int third = specs[internal][3] * dimension;
                    double[] a = add(dimension, coords, second, coords, first);
                    double aa = dot(dimension, a, 0, a, 0);
                    double[] b = add(dimension, coords, second, coords, third);
                    double bb = dot(dimension, b, 0, b, 0);
                    double[] n = normalizedCopy(dimension, crossProduct(a, 0, b, 0), 0, null);
                    double[] ra = crossProduct(a, 0, n, 0);
                    scaleInto(dimension, ra, 0, (-1.0) / aa, ra, 0);
                    add(dimension, scratchD, 0, ra, 0, scratchD, 0);
                    subtract(dimension, scratchD, dimension, ra, 0, scratchD, dimension);
                    double[] rc = crossProduct(n, 0, b, 0);
                    scaleInto(dimension, rc, 0, (-1.0) / bb, rc, 0);
                    add(dimension, scratchD, 2 * dimension, rc, 0, scratchD, 2 * dimension);
                    subtract(dimension, scratchD, dimension, rc, 0, scratchD, dimension);
                }
                if (type == 8) {
                    int first = specs[internal][1] * dimension;
                    int second = specs[internal][2] * dimension;
                    int third = specs[internal][3] * dimension;
                    int fourth = specs[internal][4] * dimension;
                    double[] b1 = add(dimension, coords, first, coords, second);
                    double[] b2 = add(dimension, coords, second, coords, third);
                    double[] b3 = add(dimension, coords, third, coords, fourth);
                    double l1 = Math.sqrt(dot(dimension, b1, 0, b1, 0));
                    double l2 = Math.sqrt(dot(dimension, b2, 0, b2, 0));
                    double l3 = Math.sqrt(dot(dimension, b3, 0, b3, 0));
                    scaleInto(dimension, b1, 0, 1.0 / l1, b1, 0);
                    scaleInto(dimension, b2, 0, 1.0 / l2, b2, 0);
                    scaleInto(dimension, b3, 0, 1.0 / l3, b3, 0);
                    double b1b2 = dot(dimension, b1, 0, b2, 0);
                    double den21 = 1 - b1b2 * b1b2;
                    double b2b3 = dot(dimension, b2, 0, b3, 0);
                    double den34 = 1 - b2b3 * b2b3;
                    double[] m = crossProduct(b1, 0, b2, 0);
                    double[] n = crossProduct(b2, 0, b3, 0);
                    double c1 = -1.0 / (l1 * den21);
                    double c4 = 1.0 / (l3 * den34);
                    double c2 = b1b2 / (l2 * den21);
                    double c3 = b2b3 / (l2 * den34);
                    addScaled(dimension, scratchD, 0, c1, m, 0, scratchD, 0);
                    addScaled(dimension, scratchD, dimension, -c1 + c2, m, 0, scratchD, dimension);
                    addScaled(dimension, scratchD, dimension, c3, n, 0, scratchD, dimension);
                    addScaled(dimension, scratchD, 2 * dimension, -c4 - c3, n, 0, scratchD,
                            2
                                    * dimension);
                    addScaled(dimension, scratchD, 2 * dimension, -c2, m, 0, scratchD,
                            2 *
                                    dimension);
                    addScaled(dimension, scratchD, 3 * dimension, c4, n, 0, scratchD,
                            3
                                    * dimension);
                }
                // only the derivatives with respect to the requested atom go into the matrix
                for (int k = 0; k < count; k++) {
                    if (specs[internal][k + 1] == atomIndex) {
                        for (int h = 0; h < dimension; h++) {
                            result.setElement(h, internal, scratchD[k * dimension + h]);
                        }
                    }
                }
            }
            return result;
        }

        /*package*/ Matrix computeDerivatives(
                int atomCount,
                int dimension,
                int basisCount,
                double[] coordinates,
                int[][] derivativeTerms,
                Matrix jacobian,
                Matrix rightSide,
                boolean includeRightSide)
        {
            boolean verbose = debugInfo != null;
            if (jacobian == null) {
                return null;
            }
            if (dimension != 3) {
                return null;
            }
            int dofCount = dimension * atomCount;
            jacobian.flags.clear(7);
            jacobian.rows = basisCount;
            jacobian.cols = dofCount;
            double[] scratch = new double[4 * dimension];
            int count = 0;
            int count1 = 0;
            int count2 = 0;
            int shift = 0;

            for (int internal = 0; internal < basisCount; internal++) {
                fillZero(scratch.length, scratch, 0);
                int row = jacobian.offset + jacobian.rowOffset(internal);
                fillZero(dofCount, jacobian.data, row);
                int type = derivativeTerms[internal][0] & RICT.TYPE_MASK;
                int param = 0;
                int termCount = 0;
                if (type < 3) {
                    termCount = 1;
                } else if (type == 3) {
                    termCount = 2;
                } else if (type == 4) {
                    termCount = 3;
                } else {
                    termCount = 4;
                }
                if (type == 0) {
                    scratch[0] = 1;
                }
                if (type == 1) {
                    scratch[1] = 1;
                }
                if (type == 2) {
                    scratch[2] = 1;
                }
                if (type == 3) {
                    int first = derivativeTerms[internal][1] * dimension;
                    double[] bond = normalizedCopy(dimension,
                            add(dimension, coordinates, derivativeTerms[internal][2] * dimension, coordinates, first), 0, null);
                    subtract(dimension, scratch, 0, bond, 0, scratch, 0);
                    add(dimension, scratch, dimension, bond, 0, scratch, dimension);
                }
                if (type == 4) {
                    int first = derivativeTerms[internal][1] * dimension;
                    int second = derivativeTerms[internal][2] * dimension;
                    int third = derivativeTerms[internal][3] * dimension;
                    double[] a = add(dimension, coordinates, second, coordinates, first);
                    double aa = dot(dimension, a, 0, a, 0);
                    double[] b = add(dimension, coordinates, second, coordinates, third);
                    double bb = dot(dimension, b, 0, b, 0);
                    double[] n = normalizedCopy(dimension, crossProduct(a, 0, b, 0), 0, null);
                    double[] ra = crossProduct(a, 0, n, 0);
                    scaleInto(dimension, ra, 0, (-1.0) / aa, ra, 0);
                    add(dimension, scratch, 0, ra, 0, scratch, 0);
                    subtract(dimension, scratch, dimension, ra, 0, scratch, dimension);
                    double[] rc = crossProduct(n, 0, b, 0);
                    scaleInto(dimension, rc, 0, (-1.0) / bb, rc, 0);
                    add(dimension, scratch, 2 * dimension, rc, 0, scratch, 2 *
                            dimension);
                    subtract(dimension, scratch, dimension, rc, 0, scratch, dimension);
                }
                if (type == 8) {
                    int first = derivativeTerms[internal][1] * dimension;
                    int second = derivativeTerms[internal][2] * dimension;
                    int third = derivativeTerms[internal][3] * dimension;
                    int fourth = derivativeTerms[internal][4] * dimension;
                    double[] b1 = add(dimension, coordinates, first, coordinates, second);
                    double[] b2 = add(dimension, coordinates, second, coordinates, third);
                    double[] b3 = add(dimension, coordinates, third, coordinates, fourth);
                    double l1 = Math.sqrt(dot(dimension, b1, 0, b1, 0));
                    double l2 = Math.sqrt(dot(dimension, b2, 0, b2, 0));
                    double l3 = Math.sqrt(dot(dimension, b3, 0, b3, 0));
                    scaleInto(dimension, b1, 0, 1.0 / l1, b1, 0);
                    scaleInto(dimension, b2, 0, 1.0 / l2, b2, 0);
                    scaleInto(dimension, b3, 0, 1.0 / l3, b3, 0);
                    double b1b2 = dot(dimension, b1, 0, b2, 0);
                    double den21 = 1 - b1b2 * b1b2;
                    double b2b3 = dot(dimension, b2, 0, b3, 0);
                    double den34 = 1 - b2b3 * b2b3;
                    double[] m = crossProduct(b1, 0, b2, 0);
                    double[] n = crossProduct(b2, 0, b3, 0);
                    double c1 = -1.0 / (l1 * den21);
                    double c4 = 1.0 / (l3 * den34);
                    double c2 = b1b2 / (l2 * den21);
                    double c3 = b2b3 / (l2 * den34);
                    addScaled(dimension, scratch, 0, c1, m, 0, scratch, 0);
                    addScaled(dimension, scratch, dimension, -c1 + c2, m, 0, scratch, dimension);
                    addScaled(dimension, scratch, dimension, c3, n, 0, scratch, dimension);
                    addScaled(dimension, scratch, 2 * dimension, -c4 - c3, n, 0, scratch, 2 *
                            dimension);
                    addScaled(dimension, scratch, 2 * dimension, -c2, m, 0, scratch, 2 *
                            dimension);
                    addScaled(dimension, scratch, 3 * dimension, c4, n, 0, scratch,
                            3 * dimension);
                }
                for (int k = 0; k < termCount; k++) {
                    copy(dimension, scratch, k * dimension, jacobian.data, row + derivativeTerms[internal][k + 1] * dimension);
                }
            }
            boolean anyFlag = false;
            if (includeRightSide) {
                for (int row = 0; row < basisCount; row++) {
                    if ((RICT.FROZEN & derivativeTerms[row][INDEX_FIRST]) == RICT.FROZEN) {
                        anyFlag = true;
                        break;
                    }
                }
                includeRightSide = anyFlag;
            }
            // rows of the terms flagged with 0x10 are copied into rightSide, all other rows stay zero
            if (includeRightSide) {
                if (rightSide == null) {
                    rightSide = new Matrix(basisCount, dofCount);
                } else {
                    rightSide.rows = basisCount;
                    rightSide.cols = dofCount;
                }
                for (int internal = 0; internal < basisCount; internal++) {
                    fillZero(dofCount, rightSide.data, rightSide.offset + rightSide.rowOffset(internal));
                    if ((RICT.FROZEN & derivativeTerms[internal][0]) == RICT.FROZEN) {
                        int row = jacobian.offset + jacobian.rowOffset(internal);
                        rightSide.setRow(internal, jacobian.data, row);
                    }
                }
            }
            return rightSide;
        }
    public static final int MODE_STEEPEST_DESENT = 0;
    public static final int MODE_CONJ_GRAD = 1;
    public static final int MODE_GEOMETRIC = 2;
    // Debug informations are written on it when it is set and enabled.
    public static Clean3D.debugPrintout debugInfo = null;
    // Maximum number of cycles.
    public int maxCycle = 40;
    // Convergence criteria (on Cartesian step max element).
    public double xLimit = 1e-06;
    // Maximum allowed Cartesian step element.
    public double scale = 0.2;

    // Implicit internal coordinate optimization step
    public int step(RICT r) {
      boolean debug = false;

      if (debugInfo != null && debugInfo.enabled) {
        debug = true;
      }

      final int nDim = r.getDimension();
      final int nA = r.getAtomCount();
      final int nQ = r.getCoordinateCount();
      final int nC = nA * nDim;
      double[] xOld = r.getCartesianCoordinates();
      if (debug) {
        printVector("Initial Cartesian coordinates", nC, xOld, 0, debugInfo);
        r.saveSnapshot();
      }

      int[][] q = r.getDefinitions();

      r.getDeltas();

      int nCyc;

      if (debug) {
        debugInfo.println(" We are going to make an internal coordinate step! ");
        debugInfo.println("nA: " + nA + " nC: " + nC + " nQ: " + nQ + " nDim: " + nDim);
      }

      int allocNo = 0;
      // Only 3D coordinates are supported.
      if (nDim != 3) {
        return 1;
      }

      double[] q0 = r.getValues();
      copySegment(nQ, q0, 0);

      double[] dQ = new double[nQ];
      double[] r_k = new double[nQ];
      double[] lambda_k = new double[nQ];
      double[] e_k = new double[nQ];
      double[] nu_k = new double[nQ];

      double[] p_k = new double[nC];
      double[] p_k_minus_one = new double[nC];
      double[] x_k = new double[nC];
      fillZero(nC, p_k_minus_one, 0);
      double New_Scale = 0.0;
      allocNo = workingSpace.poolUsed;


      for (nCyc = 0; nCyc <= this.maxCycle; nCyc++) {
        cycle = nCyc;
        final int cc = nCyc % 5;
        Matrix Bi = new Matrix(nDim, nQ);

        // Internal coordinate set values of current coordinate set.
        computeDifferences(nA, nDim, nQ, xOld, q, q0, dQ);
        Matrix B = computeJacobian(nA, 0, nDim, nQ, xOld, q, Bi);

        if (nCyc == 0 && debug) {
          B.printTo("Full B-matrix:", debugInfo);
          debugInfo.println("Starting coordinates: ");
          for (int i = 0; i < nA; i++) {
            for (int k = 0; k < 3; k++) {
              debugInfo.print(" " + xOld[i * 3 + k]);
            }
            debugInfo.newLine();
          }
        }
        B.scaleDiagonal(0.00000001);
        if (debug) {
          printVector("Desired internal coordinate step:", nQ, dQ, 0, debugInfo);
          printVector("Eigenvalues of the full B-matrix:", B.bottom.rows,
            B.bottom.data, B.bottom.offset, debugInfo);
          printVector("Eigenvalues of the frozen part B-matrix:", B.bottom.rows,
            B.bottom.data, B.bottom.offset, debugInfo);
        }
        solveTransposedVectorInto(B, dQ, 0, p_k, 0);
        applyVectorInto(B, p_k, 0, r_k, 0);

        if (nCyc > 15 && cc == 0) {
          double[] qActual = computeCoordinates(nA, nDim, nQ, xOld, q, null);
          add(nQ, qActual, 0, r_k, 0, q0, 0);
        }

        if (debug) {
          printVector("Internal coordinate representation of the Cartesian step:",
            nQ, r_k, 0, debugInfo);
        }

        double xMax = maxValue(nC, p_k, 0, true);
        boolean converged = xMax <= this.xLimit;
        if (debug) {
          debugInfo.println("Cycle: " + nCyc + " dXMax: " + xMax + " Limit: " + this.xLimit + " "
            + converged);
        }
        if (Double.isInfinite(xMax) || Double.isNaN(xMax)) {
          if (debug) {
            debugInfo.println("NAN OR INF STEP, FAILED!");
          }
          return 1;
        }

        workingSpace.poolUsed = allocNo;

        if (converged) {
          return 0;
        }

        double scale = 1.0;

        if (New_Scale > 0.0) {
          double sp = dot(nC, p_k, 0, p_k_minus_one, 0);
          if (sp < 0.0) {
            // more of the conj. gradient
            double prevLength = Math.sqrt(dot(nC, p_k_minus_one, 0, p_k_minus_one, 0)) / New_Scale;
            double beta = 1.0 / (1.0 - sp / (Math.sqrt(dot(nC, p_k_minus_one, 0, p_k_minus_one, 0)) / New_Scale));
            if (beta < 0.80) {
              addScaled(nC, scaleInto(nC, p_k_minus_one, 0, (1.0 + New_Scale) * (1.0 - beta), x_k, 0), 0,
                beta, p_k, 0, p_k, 0);
              xMax = maxValue(nC, p_k, 0, true);
              if (debug) {
                debugInfo.println("BackScale: " + beta);
              }
            }
          }
        }
        if (xMax > this.scale) {
          scale = this.scale / xMax;
          x_k = addScaled(nC, xOld, 0, scale, p_k, 0, x_k, 0);
          if (debug) {
            debugInfo.println("ScaleAllowed: " + scale);
          }
        } else {
          x_k = add(nC, xOld, 0, p_k, 0, x_k, 0);
        }

        computeDifferences(nA, nDim, nQ, xOld, q,
          computeCoordinates(nA, nDim, nQ, x_k, q, null), dQ);

        final double factor = Math.max(0.01,Math.min(1.0,
            dot(nQ, normalizedCopy(nQ, dQ, 0, null), 0, r_k, 0) /
            dot(nQ, normalizedCopy(nQ, dQ, 0, null), 0, dQ, 0))) * scale;
        addScaled(nC, xOld, 0, factor, p_k, 0, xOld, 0);
        New_Scale = factor;
        if (debug) {
          printVector("Realized internal coordinate step:", nQ, dQ, 0, debugInfo);
          printVector("Cartesian coordinate step before scale", nC, p_k, 0,
            debugInfo);
          debugInfo.println("Scaling step by: " + factor);
          printVector("Cartesian coordinates after step", nC, x_k, 0, debugInfo);
          printVector(
            "Internal coordinates after step:", nQ,
            computeCoordinates(nA, nDim, nQ, xOld, q, null), 0, debugInfo);
          r.saveSnapshot();
        }
        copy(nC, p_k, 0, p_k_minus_one, 0);
      }

      workingSpace.poolUsed = allocNo;
      return 1;
    }

    // Implicit internal coordinate optimization step keeping frozen coordinates
    public int stepKeepingFrozen(RICT r) {
      boolean debug = false;
      if (debugInfo != null && debugInfo.enabled) {
        debug = true;
      }

      int nDim = r.getDimension();
      int nA = r.getAtomCount();
      int nQ = r.getCoordinateCount();
      int nC = nA * nDim;
      double[] xOld = r.getCartesianCoordinates();
      if (debug) {
        printVector("Initial Cartesian coordinates", nC, xOld, 0, debugInfo);
        r.saveSnapshot();
      }
      int[][] q = r.getDefinitions();

      r.getDeltas();

      int nCyc;

      if (debug) {
        debugInfo.println(" We are going to make an internal coordinate step! ");
        debugInfo.println("nA: " + nA + " nC: " + nC + " nQ: " + nQ + " nDim: " + nDim);
      }

      int allocNo = 0;
      // Only 3D coordinates are supported.
      if (nDim != 3) {
        return 1;
      }

      double[] q0 = r.getValues();

      copySegment(nQ, q0, 0);

      double[] dQ = new double[nQ];
      double[] r_k = new double[nQ];
      double[] lambda_k = new double[nQ];
      double[] e_k = new double[nQ];
      double[] nu_k = new double[nQ];

      double[] p_k = new double[nC];
      double[] p_k_minus_one = new double[nC];
      double[] x_k = new double[nC];
      fillZero(nC, p_k_minus_one, 0);
      double New_Scale = 0.0;
      allocNo = workingSpace.poolUsed;

      for (nCyc = 0; nCyc <= this.maxCycle; nCyc++) {
        this.cycle = nCyc;
        int cc = nCyc % 5;
        Matrix B = new Matrix(nQ, nC);
        Matrix BF = null;

        // Internal coordinate set values of current coordinate set.
        computeDifferences(nA, nDim, nQ, xOld, q, q0, dQ);

        int nFrozen = 0;
        fillZero(nQ, e_k, 0);
        for (int i = 0; i < nQ; i++) {
          if ((q[i][0] & RICT.FROZEN) == RICT.FROZEN) {
            // frozen coordinate found
            e_k[i] = dQ[i];
            nFrozen++;
          }
          // tell how many integers we have in the corresponding coordinate definition
          int coordLength = 0;
          switch (q[i][0] & RICT.TYPE_MASK) {
            case RICT.CARTESIAN_X:
            case RICT.CARTESIAN_Y:
            case RICT.CARTESIAN_Z: {
              coordLength = 1;
              break;
            }
            case RICT.BOND_LENGTH: {
              coordLength = 2;
              break;
            }
            case RICT.BOND_ANGLE: {
              coordLength = 3;
              break;
            }
            default: {
              coordLength = 4;
            }
          }

          if (nCyc == 0 && debug) {
            debugInfo.print(i + ": qDef: " + q[i][0] + "   ");
            for (int p = 1; p <= coordLength; p++) {
              debugInfo.print(" " + q[i][p]);
            }
            debugInfo.newLine();
          }
        }
        BF = computeDerivatives(nA, nDim, nQ, xOld, q, B, BF, (nFrozen > 0));

        if (nCyc == 0 && debug) {
          B.printTo("Full B-matrix:", debugInfo);
          debugInfo.println("Starting coordinates: ");
          for (int i = 0; i < nA; i++) {
            for (int k = 0; k < 3; k++) {
              debugInfo.print(" " + xOld[i * 3 + k]);
            }
            debugInfo.newLine();
          }
        }

        B.scaleDiagonal(0.001);
        boolean BFexists = BF != null;
        if (BFexists)
          BF.scaleDiagonal(0.001);

        if (debug) {
          printVector("Desired internal coordinate step:", nQ, dQ, 0, debugInfo);
          printVector("Eigenvalues of the full B-matrix:", B.bottom.rows,
            B.bottom.data, B.bottom.offset, debugInfo);
          if (BFexists)
            printVector("Eigenvalues of the frozen part B-matrix:", BF.bottom.rows,
              BF.bottom.data, BF.bottom.offset, debugInfo);
        }

        if (BFexists) {
          // generate fully constrained step
          solveVectorInto(B, dQ, 0, x_k, 0);
          multiplyVector(B, x_k, 0, r_k, 0);
          solveVectorInto(BF, e_k, 0, x_k, 0);
          multiplyVector(B, x_k, 0, nu_k, 0);
          x_k = solveVectorInto(BF, r_k, 0, x_k, 0);
          e_k = multiplyVector(B, x_k, 0, e_k, 0);
          dQ = add(nQ, nu_k, 0, subtract(nQ, r_k, 0, e_k, 0, null, 0), 0, dQ, 0);

          if (nCyc != 0 && cc == 0) {
            double[] qActual = computeCoordinates(nA, nDim, nQ, xOld, q, null);
            add(nQ, qActual, 0, dQ, 0, q0, 0);
          }
        }

        solveVectorInto(B, dQ, 0, p_k, 0);
        multiplyVector(B, p_k, 0, r_k, 0);

        if (debug) {
          printVector("Internal coordinate representation of the Cartesian step:", nQ, r_k, 0, debugInfo);
        }

        double xMax = maxValue(nC, p_k, 0, true);
        final boolean converged = xMax <= this.xLimit;
        if (debug) {
          debugInfo.println("Cycle: " + nCyc + " dXMax: " + xMax + " Limit: " + this.xLimit + " "
            + converged);
        }
        if (Double.isInfinite(xMax) || Double.isNaN(xMax)) {
          if (debug) {
            debugInfo.println("NAN OR INF STEP, FAILED!");
          }
          return 1;
        }

        workingSpace.poolUsed = allocNo;

        if (converged) {
          return 0;
        }

        double factor = 1.0;

        if (New_Scale > 0.0) {
          double sp = dot(nC, p_k, 0, p_k_minus_one, 0);
          if (sp < 0.0) {
            // more of the conj. gradient
            double prevLength = Math.sqrt(dot(nC, p_k_minus_one, 0, p_k_minus_one, 0)) / New_Scale;
            double beta = 1.0 / (1.0 - sp / (Math.sqrt(dot(nC, p_k_minus_one, 0, p_k_minus_one, 0)) / New_Scale));
            if (beta < 0.80) {
              addScaled(nC, scaleInto(nC, p_k_minus_one, 0, (1.0 + New_Scale) * (1.0 - beta), x_k, 0), 0,
                beta, p_k, 0, p_k, 0);
              xMax = maxValue(nC, p_k, 0, true);
              if (debug) {
                debugInfo.println("BackScale: " + beta);
              }
            }
          }
        }
        if (xMax > this.scale) {
          factor = this.scale / xMax;
          x_k = addScaled(nC, xOld, 0, factor, p_k, 0, x_k, 0);
          if (debug) {
            debugInfo.println("ScaleAllowed: " + factor);
          }
        } else {
          x_k = add(nC, xOld, 0, p_k, 0, x_k, 0);
        }

        computeDifferences(nA, nDim, nQ, xOld, q,
          computeCoordinates(nA, nDim, nQ, x_k, q, null), dQ);

        final double quot = dot(nQ, normalizedCopy(nQ, dQ, 0, null), 0, r_k, 0) /
          dot(nQ, normalizedCopy(nQ, dQ, 0, null), 0, dQ, 0);
        final double alpha = Math.max(0.01,Math.min(1.0, quot)) * factor;

        addScaled(nC, xOld, 0, alpha, p_k, 0, xOld, 0);
        New_Scale = alpha;
        if (debug) {
          printVector("Realized internal coordinate step:", nQ, dQ, 0, debugInfo);
          printVector("Cartesian coordinate step before scale", nC, p_k, 0,
            debugInfo);
          debugInfo.println("Scaling step by: " + alpha);
          printVector("Cartesian coordinates after step", nC, x_k, 0, debugInfo);
          printVector(
            "Internal coordinates after step:", nQ,
            computeCoordinates(nA, nDim, nQ, xOld, q, null), 0, debugInfo);
          r.saveSnapshot();
        }
        copy(nC, p_k, 0, p_k_minus_one, 0);
      }

      workingSpace.poolUsed = allocNo;
      return 1;
    }

    // PRINTOUT FUNCTIONS
    public void printCoordinates(RICT r, int[] smap, Clean3D.debugPrintout d) {
      // smap gives the number printed after 'm:' for each atom index.
      int nA = r.getAtomCount();
      d.println("Atom count: " + nA);
      int nQ = r.getCoordinateCount();
      d.println("Internal coordinates: " + nQ);
      d.openTable();
      d.openRow();
      d.printBoldColSpanCell(4, "Cartesian coordinates");

      d.openRow();
      d.printBoldCenteredCell("#");
      d.printBoldCenteredCell("X");
      d.printBoldCenteredCell("Y");
      d.printBoldCenteredCell("Z");
      double[] xOld = r.getCartesianCoordinates();
      for (int i = 0; i < nA; i++) {
        d.openRow();
        d.printBoldCenteredCell("" + i + "m:" + smap[i]);
        d.printCell("" + Clean3D.debugPrintout.formatDouble(xOld[3 * i]));
        d.printCell("" + Clean3D.debugPrintout.formatDouble(xOld[3 * i + 1]));
        d.printCell("" + Clean3D.debugPrintout.formatDouble(xOld[3 * i + 2]));
      }

      d.closeTable();
      d.openTable();

      d.openRow();
      d.printBoldColSpanCell(7, "Internal coordinates");
      d.openRow();
      d.printBoldCenteredCell("#");
      d.printBoldCenteredCell("type");
      d.printBoldCenteredCell("A1");
      d.printBoldCenteredCell("A2");
      d.printBoldCenteredCell("A3");
      d.printBoldCenteredCell("A4");
      d.printBoldCenteredCell("value");
      int[][] q = r.getDefinitions();
      double[] qValues = r.getValues();
      for (int i = 0; i < nQ; i++) {
        d.openRow();
        d.printBoldCenteredCell("" + i);
        switch (q[i][0] & RICT.TYPE_MASK) {
          case RICT.CARTESIAN_X:
            d.printCell("Cartesian X");
            d.printCell("" + q[i][1] + "m:" + smap[q[i][1]]);
            d.printCell("");
            d.printCell("");
            d.printCell("");
            d.printCell("" + Clean3D.debugPrintout.formatDouble(qValues[i]));
            break;
          case RICT.CARTESIAN_Y:
            d.printCell("Cartesian Y");
            d.printCell("" + q[i][1] + "m:" + smap[q[i][1]]);
            d.printCell("");
            d.printCell("");
            d.printCell("");
            d.printCell("" + Clean3D.debugPrintout.formatDouble(qValues[i]));
            break;
          case RICT.CARTESIAN_Z:
            d.printCell("Cartesian Z");
            d.printCell("" + q[i][1] + "m:" + smap[q[i][1]]);
            d.printCell("");
            d.printCell("");
            d.printCell("");
            d.printCell("" + Clean3D.debugPrintout.formatDouble(qValues[i]));
            break;
          case RICT.BOND_LENGTH:
            d.printCell("Bond length");
            d.printCell("" + q[i][1] + "m:" + smap[q[i][1]]);
            d.printCell("" + q[i][2] + "m:" + smap[q[i][2]]);
            d.printCell("");
            d.printCell("");
            d.printCell("" + Clean3D.debugPrintout.formatDouble(qValues[i]));
            break;
          case RICT.BOND_ANGLE:
            d.printCell("Bond angle");
            d.printCell("" + q[i][1] + "m:" + smap[q[i][1]]);
            d.printCell("" + q[i][2] + "m:" + smap[q[i][2]]);
            d.printCell("" + q[i][3] + "m:" + smap[q[i][3]]);
            d.printCell("");
            d.printCell("" + Clean3D.debugPrintout.formatDouble(qValues[i] * 180.0 / Math.PI));
            break;
          case RICT.TORSION:
            d.printCell("Torsion");
            d.printCell("" + q[i][1] + "m:" + smap[q[i][1]]);
            d.printCell("" + q[i][2] + "m:" + smap[q[i][2]]);
            d.printCell("" + q[i][3] + "m:" + smap[q[i][3]]);
            d.printCell("" + q[i][4] + "m:" + smap[q[i][4]]);
            d.printCell("" + Clean3D.debugPrintout.formatDouble(qValues[i] * 180.0 / Math.PI));
            break;
          default:
            break;
        }

      }
      d.closeTable();
    }

    }
  final static int MODE_VERBOSE = 1;
  final static int SNAPSHOT_LIMIT = 48;
  Clean3D.ProgressTool.Canceller cancellable = null;
  boolean active = true;
  double[] buffer = null;
  BitSet mask = null;

  // Interface to be fulfilled by rict classes.
  public interface RICT {

    static final int TYPE_MASK = 15;
    static final int CARTESIAN_X = 0;
    static final int CARTESIAN_Y = 1;
    static final int CARTESIAN_Z = 2;
    static final int BOND_LENGTH = 3;
    static final int BOND_ANGLE = 4;
    static final int TYPE_5 = 5;
    static final int TYPE_6 = 6;
    static final int TYPE_7 = 7;
    static final int TORSION = 8;
    static final int FROZEN = 16;
    static final int FLAG_32 = 32;

    // Dimension of the system.
    int getDimension();

    // Number of atoms in the system.
    int getAtomCount();

    // Number of coordinates.
    int getCoordinateCount();

    // Cartesian coordinates.
    double[] getCartesianCoordinates();

    // Store for internal coordinate deltas.
    double[] getDeltas();

    // Save actual coordinates as a snapshot.
    void saveSnapshot();

    // Internal coordinate definitions.
    int[][] getDefinitions();

    // Internal coordinate values.
    double[] getValues();
  }

    public int index = -1;

    public static class sortEigValVect implements Sortable {

        Matrix m = null;

        public sortEigValVect(Matrix m) {
            this.m  = m;
        }

        public boolean isGreater(int i,int j) {
            return (m.bottom.getElement(i,i) > m.bottom.getElement(j,j));
        }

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
            if (m.cols!=m.rows) return;
            n = m.cols;

            elements = toArray(m);

            double b[] = new double[n];
            double z[] = new double[n];

            // Prepare

            if (m.left==null) {
                eigenvectors = new Matrix(n,n);
                eigenvectors.flags.set(5);
                m.left = eigenvectors;
            } else
                eigenvectors = m.left;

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

            for (int i1=1;i1<=50;i1++) {
                double sm = 0.0;

                for (int ip = 0; ip < n-1; ip++)
                    for (int iq = ip+1; iq < n; iq++)
                        sm += Math.abs(elements[ip][iq]);

                if (Math.abs(sm) < TOLERANCE) return;

                double tresh;

                if (i1 < 4)
                    tresh = 0.2 * sm / ( n * n );
                else
                    tresh = 0.0;

                for (int ip = 0; ip < n-1; ip++) {
                    for (int iq = ip+1; iq < n; iq++) {
                        double g = 100.0*Math.abs(elements[ip][iq]);

                        double dip = eigenvalues.getElement(ip,ip);
                        double diq = eigenvalues.getElement(iq,iq);

                        if ((i1>4)&&(Math.abs(dip)+g==Math.abs(dip))&&(Math.abs(diq)+g==Math.abs(diq)))
                            elements[ip][iq] = 0.0;
                        else if (Math.abs(elements[ip][iq])>tresh) {
                            double t;
                            double h = diq-dip;
                            if (Math.abs(h)+g == Math.abs(h)) {
                                t=elements[ip][iq]/h;
                            } else {
                                double theta = 0.5*h/elements[ip][iq];
                                t = 1.0 / ( Math.abs(theta) + Math.sqrt( 1.0 + theta*theta ) );
                                if (theta<0.0) t = -t;
                            }
                            double c = 1.0 / Math.sqrt(1+t*t);
                            double s = t * c;
                            double tau = s / (1.0+c);
                            h = t*elements[ip][iq];
                            z[ip]-=h;
                            z[iq]+=h;
                            eigenvalues.setElement(ip,ip,dip-h);
                            eigenvalues.setElement(iq,iq,diq+h);
                            elements[ip][iq] = 0.0;

                            for (int j = 0  ; j < ip ; j++) rotate(elements,j,ip,j,iq,tau,s);
                            for (int j = ip+1; j < iq ; j++) rotate(elements,ip,j,j,iq,tau,s);
                            for (int j = iq+1; j < n  ; j++) rotate(elements,ip,j,iq,j,tau,s);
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

            if (data == null) {
                ws = new workingSpace(this.count*dimension);
                data = ws.array;
                offset = ws.offset;
            }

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

            if (metric != null)
                setMetric(metric);

            if ((this.flags.get(FLAG_HAS_GRAM))||(gram!=null))
                setGram(gram);

        }

        public void setMetric(Matrix metric) {
            flags.set(FLAG_HAS_METRIC);
            this.metric = metric;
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
            if (vectors[i]==null) {
                vectors[i] = v;
                offsets[i] = v_offs;
            } else {
                Optimization.copy(dimension, v, v_offs, vectors[i], offsets[i]);
            }

            if (flags.get(FLAG_CACHED))
                normalizeVector(i);

            if (flags.get(FLAG_HAS_GRAM))
                updateGramRow(i);
        }

        public double getDot(int i, int j) {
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
            setup(vectorSet,size, indices);
        }

        public void setup(VectorSet vectorSet, int size, int[] indices) {
            this.vectorSet = vectorSet;
            this.size = size;

            if (indices==null) {
                indices = new int[this.vectorSet.count];
                for (int i=0;i<this.size;i++)
                    indices[i] = i;
            }
            this.indices = indices;
        }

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
                this.basis = new VectorSet(this.subSet.size-1, this.subSet.vectorSet.count, this.subSet.vectorSet.gramMatrix);
                if (this.basis.flags.get(METRIC)) {
                }

                // Each basis vector is the difference of two vectors of the subset
                int first = 0;
                for (int i =0; i<this.basis.count;i++) {
                    int j = i+1;
                    if (this.flags.get(METRIC)) first = i;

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

    // matrix stuff
    public static class Matrix {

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
            BitSet f = new BitSet(FLAG_COUNT);
            f.set(FLAG_DIAGONAL);
            initialize(value, value.length, value.length, 0, null, f);
        }

        public Matrix(int rows, int cols) {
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

            if (cols == 0) {
                cols = rows;
            }
            if (rows == 0) {
                rows = cols;
            }

            // init flags
            flags = new BitSet(FLAG_COUNT);
            if (fl != null) {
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

                if (flags.get(FLAG_LOWER_TRIANGULAR) || flags.get(FLAG_UPPER_TRIANGULAR)) {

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
            return (max * (max + 1)) / 2 + min;

        }

	private int upperTriangularIndex(int row, int col) {

	    int min = Math.min(row, col);
	    int max = Math.max(row, col);
	    return cols * min - (min * (min - 1)) / 2 + (max - min);

	}

	public double dotRows(int rowA, int rowB) {
	    
            double retVal = 0.0;

	    if (flags.get(FLAG_HAS_SOURCE)) {

		double[] aux = getRow(rowB);
		double[] aux2 = multiplyVector(this, aux, 0);
		getRowInto(rowA, aux, 0);
		retVal = dot(cols, aux, 0, aux2, 0);

	    } else if (flags.get(FLAG_INITIALIZED)) {

                if (flags.get(FLAG_LOWER_TRIANGULAR) || flags.get(FLAG_UPPER_TRIANGULAR)) {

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

	    for (int i = 0; i < rows; i++) {
		retVal += data[offset + i * cols + colA] * data[offset + i * cols + colB];
            }

	    return retVal;

        }

        public void removeRows(int first, int no) throws RuntimeException {
	    
            first = Math.max(0, first);
            no = Math.min(rows - first, no);

	    if (flags.get(FLAG_LOWER_TRIANGULAR) || flags.get(FLAG_LOWER_TRIANGULAR)) {
                throw new RuntimeException("Triangular matrix is not allowed in removeRows.");
            }

            int last = first + no;

            if (last >= rows) {
		rows = first;
	    } else {
		int size = getStorageSize();
		int rest = size - rowOffset(last);
		int diff = last - first;

		shiftVector(rest, data, offset + rowOffset(last), offset + rowOffset(first));

		// editing size
		rows -= no;
	    }

	    if (flags.get(FLAG_DIAGONAL)) {
		cols = rows;
	    }

            return;
        }

        public void insertRows(int first, int no) {
	    insertRowsFrom(first, no, null, 0);
	}
	    
	public void insertRowsFrom(int first, int no, double[] src, int offs) {

	    if (flags.get(FLAG_LOWER_TRIANGULAR) || flags.get(FLAG_LOWER_TRIANGULAR)) {
		return;
	    }
	    
	    if (rows * cols > capacity) {
		return;
	    }

            int last = first + no;

            if (first != rows) {
                // shift data

                int size = getStorageSize();
                int rest = size - rowOffset(first);
                shiftVector(rest, data, offset+rowOffset(first), offset+rowOffset(last));
            }

	    if (src != null) {
		Optimization.copy(cols * no, src, offs, data, this.offset + rowOffset(first));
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

            if (flags.get(FLAG_FULL)) {
                return;
            } else if (flags.get(FLAG_LOWER_TRIANGULAR) || flags.get(FLAG_UPPER_TRIANGULAR) || type < 0 | type > 2) {
                System.err.println("Error in matrix symmetrization.");
                System.exit(-1);
            }

            for (int i = 0; i < rows; i++) {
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
	    return;
        }

        public void addToDiagonal(double fact, double min) {
            eigenDecompose(this, fact, min);
        }

        public void scaleDiagonal(double fact) {
            eigenDecompose(this, fact, 0.0);
        }

	public void regularize() {
	    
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
}
