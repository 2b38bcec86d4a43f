package beldetia.marvin.modules;

import java.util.BitSet;

class Optimization {

    static final double goldenRatio = 1.618034;
    /**
     * Static, so every instance shares the log of the most recently constructed one.
     */
    static Clean3D.debugPrintout debugLog;

    static final int NO_LIMIT = -1;
    static final int FLAG_ONE = 0x1;
    static final int FLAG_TWO = 0x2;
    static final int FLAG_FOUR = 0x4;
    static final int FLAG_EIGHT = 0x8;
    static final int FLAG_SIXTEEN = 0x10;
    static final int FLAG_THIRTYTWO = 0x20;
    /**
     * 0x10 | 0x20 gives 0x30, that is 48. FLAG_DEFAULT_ALL reuses this value.
     */
    static final int DEFAULT_BUFFER_SIZE = FLAG_SIXTEEN | FLAG_THIRTYTWO;

    static final int FLAG_DEFAULT_ONE = FLAG_ONE;
    static final int FLAG_DEFAULT_ALL = DEFAULT_BUFFER_SIZE;

    static int defaultMode = FLAG_DEFAULT_ALL;
    static double defaultTolerance = 1e-3;

    final static double minGradient = 1e-7;

    Clean3D.ProgressTool.Canceller canceller = null;

    boolean verbose = true;
    boolean enabled = true;
    boolean hasTimeLimit = false;
    private long timeLimitMillis = 50000;
    int maxSteps = 5000;
    private int maxIterations = 100;
    static int dimensionLimit = 20;

    public static class workingSpace {

        /**
         * The pool is shared by all workingSpace instances and all Optimization instances.
         */
        public static double[] pool = null;
        public static int poolSize = 0;
        public static int poolUsed = 0;

        public double[] array = null;
        public int offset = -1;

        public workingSpace(int size) {

            // A negative size allocates the shared pool, a positive one reserves a cleared slice of it.
            if (size < 0) {
                if (pool == null) {
                    pool = new double[-size];
                    poolSize = -size;
                    poolUsed = 0;
                } else {
                    System.err.println("Reallocation is not allowed in workingSpace yet, doing reset.");
                    // Replaces the pool and resets poolUsed to 0. Slices handed out earlier keep
                    // pointing into the old array.
                    pool = new double[-size];
                    poolSize = -size;
                    poolUsed = 0;
                }
            } else {
                // A slice is taken only if it fits in what is left of the pool; otherwise a
                // separate zeroed array with offset 0 is allocated. For example, with poolSize 100
                // and poolUsed 60, a request for 50 gets its own array. Callers must always index
                // through offset.
                if (pool != null && poolUsed + size <= poolSize) {
                    offset = poolUsed;
                    array = pool;
                    poolUsed += size;
                    fillZero(size, array, offset);
                } else {
                    array = new double[size];
                    offset = 0;
                }
            }
        }
    }

    public int iteration = -1;
    double stepScale = 0.1;
    double[] workBuffer;
    double[] variables = null;
    double[] gradient = null;
    BitSet fixedMask = null;
    FunctionOptimization function = null;

    // Construct an empty instance of the Optimization class.
    public Optimization() {
    }

    // Construct and initialize an instance of the Optimization class for the specified function.
    public Optimization(FunctionOptimization function) {
        fixedMask = new BitSet(4);
        this.function = function;
        variables = this.function.getInitialValues();
        gradient = this.function.getGradient();
        debugLog = this.function.getLog();
        debugLog.println("Optimization has been initialized");
    }

    // Construct and initialize an instance of the Optimization class for the specified function.
    public Optimization(FunctionOptimization function, Clean3D.ProgressTool.Canceller canceller) {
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

        double tolerance = 1e-10;

        int[] iterations = new int[1];
        iterations[0] = 0;

        // Minimizes workBuffer in place and returns that same array.
        fletcherReevesMinimize(workBuffer, tolerance, iterations, timeLimitMillis);
        return workBuffer;
    }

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

        // A time limit of 0 is passed on unchanged.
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

    double runOptimization(int optimizerMode, double tolerance, int[] iterations, long timeLimit) {
        int numberOfDimensions = function.dimension();
        double energy = 0.0;

        debugLog.println("Starting values of the variables");
        debugLog.printVector(variables);

        if (optimizerMode == NO_LIMIT) {
            int mode = FLAG_DEFAULT_ALL;
        }

        // optimizerMode does not select a method here; every minimize entry point ends in
        // iterativeSubspaceMinimize.
        energy = iterativeSubspaceMinimize(tolerance, iterations, timeLimit);
        return energy;
    }

    double fletcherReevesMinimize(double[] p, double ftol, int[] iterationPointer, long timeLimit) {
        double epsilon = 1e-10;
        double initialValue = 0.0;

        double fp = value(p);
        double fold = fp;

        // The dimension comes from p, not from function.dimension().
        int numberOfDimensions = p.length;

        double[] h = new double[numberOfDimensions];
        double[] gradientBuffer = new double[numberOfDimensions];
        double[] g = new double[numberOfDimensions];
        double[] step = new double[2];
        double previousStepLength = 1;

        int restart = 25;

        double maxStepLength = 0.1;

        int iter;
        boolean restartSearch;
        double beta;

        double[] xi = gradient(p);

        for (int j = 0; j < numberOfDimensions; j++) {
            // g holds the negated gradient, and the first direction is steepest descent.
            g[j] = -xi[j];
            xi[j] = h[j] = g[j];
        }

        for (iter = 0; iter < maxSteps; iter++) {
            if (hasTimeLimit) {
                // When the current time minus timeLimitMillis exceeds timeLimit, iter is set to
                // maxSteps. The current pass still finishes, and the loop then ends.
                if (System.currentTimeMillis() - this.timeLimitMillis > timeLimit) {
                    if (verbose) {
                        debugLog.println("Time limit reached in Optimization.");
                    }
                    iter = maxSteps;
                }
            }
            restartSearch = false;
            iterationPointer[0] = iter;
            double fret = initialValue;
            if (enabled) {
                double steplength = previousStepLength;
                double localMaxStepLength = maxStepLength;
                double fact = Math.sqrt(dotProduct(xi, xi) / numberOfDimensions);
                // Scales the trial step so that its RMS, steplength*fact, is at most
                // maxStepLength. With steplength 1, fact 0.5 and maxStepLength 0.1, steplength
                // becomes 0.2. A zero gradient gives an infinite ratio, and min keeps the factor
                // at 1.
                steplength *= Math.min(1.0, localMaxStepLength / (steplength * fact));

                for (int j = 0; j < numberOfDimensions; j++) {
                    xi[j] *= steplength;
                }

                fret = dbrentLineSearchStep(p, xi, step);
                // The accepted scale becomes the starting step length of the next iteration.
                previousStepLength = steplength * step[0];
                for (int j = 0; j < numberOfDimensions; j++) {
                    xi[j] *= step[0];
                }
                // Limit the RMS of the step to the maximum step length.
                steplength = previousStepLength;
                // After the line search, the RMS of the actual move is capped again. With an RMS
                // of 0.4 and a limit of 0.1, only a quarter of xi is added to p.
                localMaxStepLength = Math.min(1.0, maxStepLength / Math.sqrt(dotProduct(xi, xi) / numberOfDimensions));
                previousStepLength = 1.0;
                fact = localMaxStepLength;
                for (int j = 0; j < numberOfDimensions; j++) {
                    p[j] += fact * xi[j];
                }
                steplength *= fact;
                previousStepLength = steplength;
            } else {
                fret = brentLineSearch(p, xi);
            }

            // The search restarts when the energy fell by no more than epsilon. It also restarts
            // on every 25th iteration, for example at iter 24, 49, and so on.
            if (fold - fp <= epsilon) {
                restartSearch = true;
            }
            int iterationNumber = iterationPointer[0] + 1;
            if (iterationNumber % restart == 0) {
                restartSearch = true;
            }
            // fold keeps the lowest energy seen so far.
            fold = Math.min(fold, fp);

            fp = value(p);
            xi = gradient(p);

            double den = 0.0;
            double num = 0.0;
            // With g holding the negated previous gradient and xi the new one, num is new·(new −
            // old) and den is old·old, so beta is the Polak–Ribière ratio.
            for (int j = 0; j < numberOfDimensions; j++) {
                den += g[j] * g[j];
                num += (xi[j] + g[j]) * xi[j];
            }

            // Convergence is judged on the RMS of the previous gradient, since den was summed from
            // g. The line-search value fret is returned, not fp.
            double rms = Math.sqrt(den / numberOfDimensions);
            if (rms < ftol) {
                return fret;
            }
            beta = num / den;

            for (int j = 0; j < numberOfDimensions; j++) {
                g[j] = -xi[j];
                if (restartSearch) {
                    // On a restart, beta is zeroed, so the new direction is plain steepest
                    // descent.
                    beta = 0.0;
                }
                xi[j] = h[j] = g[j] + beta * h[j];
            }
        }
        if (verbose) {
            debugLog.println(" Iteration limit reached in frprmn");
        }
        return fp;
    }

    double iterativeSubspaceMinimize(double convergenceThreshold, int[] iterationPointer, long timeLimit) {
        int size = variables.length;
        int subSpaceSize = 6;
        boolean constrainSolution = true;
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

        copyVector(variables, xReference);

        // Gradients are kept in the odd, positions in the even vectors of one vector set.
        BitSet vectorSetParam = new BitSet(4);
        vectorSetParam.set(3);
        // Twelve vectors: the six gradients sit at odd indices 1 to 11, and the six positions at
        // even indices 0 to 10.
        VectorSet matchVectors = new VectorSet(2 * subSpaceSize, size, vectorSetParam);
        int[] indexOddVectors = new int[subSpaceSize];
        int[] indicesEvenVectors = new int[subSpaceSize];

        for (int i = 0; i < subSpaceSize; i++) {
            indicesEvenVectors[i] = 2 * i;
            indexOddVectors[i] = 2 * i + 1;
        }

        VectorSubSet gradientStorage = new VectorSubSet(matchVectors, 0, indexOddVectors);
        VectorSubSet positionStorage = new VectorSubSet(matchVectors, 0, indicesEvenVectors);

        // Same flag bits as the conjugate-gradient variant: energy, gradient and debug.
        fixedMask.set(3);
        fixedMask.set(0);
        fixedMask.set(1);
        double fp = function.evaluate(fixedMask);

        double lowestEnergy = 0.0;
        double previousEnergy = 0.0;
        // Pool mark taken before the loop; the end of each iteration rolls poolUsed back to this
        // value.
        int poolReservedBegin = workingSpace.poolUsed;
        for (int iter = 0; iter < maxSteps; iter++) {
            this.iteration = iter;
            debugLog.beginSection("empty");
            fp = function.evaluate(fixedMask);
            if (iter == 0) {
                lowestEnergy = fp;
            }

            // A gradient RMS below 1e-7 ends the search at once, before anything is stored.
            double gradientRMS = Math.sqrt(dot(size, gradient, 0, gradient, 0) / size);
            if (gradientRMS < minGradient) {
                debugLog.endSectionLabel("Iteration: " + iter + "Final energy: " + fp);
                return fp;
            }

            // Store the new gradient, either as a new vector or in place of the dropped one.
            if (directStep) {
                gradientStorage.unshift(gradient, 0);
            } else {
                gradientStorage.setVector(lastPosition, gradient, 0);
                int index = gradientStorage.indices[lastPosition];
                gradientStorage.indices[lastPosition] = gradientStorage.indices[0];
                gradientStorage.indices[0] = index;
            }

            // Move the reference point to the current position once the set is full.
            if (gradientStorage.size == subSpaceSize && gradientStorage.indices[0] == 1) {
                subtract(xReference, variables, xReference);
                for (int i = 0; i < positionStorage.size; i++) {
                    positionStorage.addToVector(i, xReference);
                }
                copyVector(variables, xReference);
            }

            subtract(variables, xReference, xRelative);
            if (directStep) {
                positionStorage.unshift(xRelative, 0);
            } else {
                positionStorage.setVector(lastPosition, xRelative, 0);
                int index = positionStorage.indices[lastPosition];
                positionStorage.indices[lastPosition] = positionStorage.indices[0];
                positionStorage.indices[0] = index;
            }

            double ratio = 0.0;
            if (iter > 0) {
                // The predicted energy change is the average of the last two gradients dotted with
                // the last position difference. The ratio falls back to 1.0 when that prediction
                // is within 1e-7 of zero.
                addVectors(size,
                        gradientStorage.vectorSet.vectors[gradientStorage.indices[0]],
                        gradientStorage.vectorSet.offsets[gradientStorage.indices[0]],
                        gradientStorage.vectorSet.vectors[gradientStorage.indices[1]],
                        gradientStorage.vectorSet.offsets[gradientStorage.indices[1]],
                        workVector, 0);
                scaleVector(size, workVector, 0, 0.5, workVector, 0);
                subtractVectors(size,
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
                // The radius shrinks by the golden ratio when the ratio is below 0.3 or the energy
                // rose. It grows by the golden ratio when the ratio lies between 0.9 and 1.1, and
                // by 1.1 above √2/2. Between 0.3 and 0.707 it is unchanged. For example, 0.1
                // becomes 0.0618 or 0.1618.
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
                    // After a direct step, the radius is at most three times the last step length.
                    // It never drops below 0.001.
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
                Matrix overlap = overlapMatrix(gradientSpace.basis, positionSpace.basis);
                overlap.decompose(1e-07, subspaceTolerance);
                rank = overlap.rank;
                if (overlap.rank > 0) {
                    smallestValue = overlap.singularValues.get(0, 0);
                    fullRank = overlap.columns == overlap.rows;
                    double[] gradientCoefficients = positionSpace.project(gradient);
                    double[] solution = solveSubspace(overlap, gradientCoefficients, null, 0.0, constrainSolution, 0.0, 0.0,
                            smallestValue < 0.001 && overlap.rank > 0);
                    double[] residual = positionSpace.toFullSpace(gradientCoefficients, 0, xRelative, 0);
                    residualRatio = Math.sqrt(dot(size, residual, 0, residual, 0) / size) / gradientRMS;
                    // A direct step needs a residual ratio of at most 0.9 and a positive smallest
                    // singular value. It also needs either a new lowest energy or a residual ratio
                    // of at most 0.01.
                    directStep = residualRatio <= residualRatioLimit && smallestValue > 0.0
                            && (fp <= lowestEnergy || residualRatio <= outlierLimit);
                    lowestEnergy = Math.min(fp, lowestEnergy);
                    xRelative = positionSpace.toFullSpace(solution, 0, residual, 0);
                    double[] coefficients = gather(positionSpace.subSet.size, positionSpace.subSet.indices, null, 0,
                            multiplyVectorSet(solution, positionSpace.basis), 0);
                    coefficients[0] += 1.0;
                    coefficients[0] -= 1.0;
                    copyVector(size, xRelative, 0, step, 0);
                    double stepLength = Math.sqrt(dot(size, step, 0, step, 0));
                    // If the subspace step is longer than the trust radius, it is scaled down to
                    // it. The next iteration then overwrites a stored slot instead of adding one.
                    if (stepLength > trustRadius) {
                        scaleVector(size, step, 0, trustRadius / stepLength, step, 0);
                        directStep = false;
                    }
                    if (directStep) {
                        xRelative = gradientSpace.toFullSpace(solution, 0, xRelative, 0);
                    } else {
                        int firstIndex = positionSpace.subSet.indices[0];
                        // The slot overwritten next time is the index that indexOfMin picks from
                        // the coefficients.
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
                // The newest coefficient c0 becomes 1 − c0, and all others change sign.
                coefficients[0] -= 1.0;
                scaleVector(coefficients.length, coefficients, 0, -1.0, coefficients, 0);
                if (debugLog != null) {
                    printCoefficients("GDIIS coefficients", coefficients.length, coefficients, 0, debugLog);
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
                    subtractVectors(size, gradient, 0, workVector, 0, workVector, 0);
                    scaleVector(size, workVector, 0, -1.0, workVector, 0);
                    dot(size, workVector, 0, workVector, 0);
                }
            }
            if (directStep) {
                addVectors(size, gradient, 0, xRelative, 0, xRelative, 0);
                if (rapidConvergence) {
                    double length = Math.sqrt(dot(size, xRelative, 0, xRelative, 0));
                    SubSpace gradientSpace = new SubSpace(gradientStorage);
                    workVector = gradientSpace.toFullSpace(gradientSpace.project(xRelative), 0, workVector, 0);
                    adjustInPlace(size, workVector, 0);
                    subtractVectors(size, xRelative, 0, workVector, 0, workVector, 0);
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
                    scaleVector(size, workVector, 0, scale, workVector, 0);
                } else {
                    scaleVector(size, xRelative, 0, -1.0, workVector, 0);
                }
                addVectors(size, step, 0, workVector, 0, step, 0);
                double stepLength = Math.sqrt(dot(size, step, 0, step, 0));
                if (stepLength > trustRadius) {
                    // Limit the step to the trust radius.
                    double scale = trustRadius / stepLength;
                    scaleVector(size, step, 0, scale, step, 0);
                    // After iteration 50, a scale below 1e-10 ends the search. With a trust radius
                    // of 0.001, that means a step longer than 1e7.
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

            // Converged only when both the gradient RMS and the step RMS are below the threshold,
            // and the step was either direct under rapid convergence or a GDIIS step.
            if (gradientRMS < convergenceThreshold && stepRMS < convergenceThreshold
                    && (rapidConvergence && directStep || gdiis)) {
                return fp;
            }
            // variables is updated in place, so the next evaluate sees the new position.
            addVectors(size, variables, 0, step, 0, variables, 0);
            previousEnergy = fp;

            // Releases every pool slice reserved during this iteration by rolling poolUsed back to
            // the mark taken before the loop. A workingSpace array obtained inside the loop must
            // not be kept into the next iteration, because its slice will be handed out and zeroed
            // again.
            workingSpace.poolUsed = poolReservedBegin;

            // Wait while the calculation is paused, stop if it was cancelled.
            if (canceller != null) {
                // The loop continues only after isCancelled or isAborted turns true. Cancelled
                // ends the search, while aborted lets the next iteration run.
                while (!canceller.isCancelled() && !canceller.isAborted()) {
                    try {
                        // Polls every 50 ms, and any exception from the sleep is ignored.
                        Thread.sleep(50L);
                    } catch (Exception e) {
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

        // The RMS step cap here is ten times smaller than in fletcherReevesMinimize.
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

                // The position before the line search is kept, and variables is rebuilt from it.
                // Anything the line search left in variables is overwritten.
                for (int i = 0; i < numberOfDimensions; i++) {
                    xTemp[i] = variables[i];
                }
                fret = lineSearch(q, step);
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

            // Bits 0, 1 and 3 request energy, gradient and debug output, matching FLAG_ENERGY,
            // FLAG_GRADIENT and FLAG_DEBUG. The gradient array is read right after, so evaluate is
            // expected to refresh it.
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
                // Here h holds the negated previous gradient and q the new one, so num/den is
                // again the Polak–Ribière ratio.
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
                // The same wait as in the subspace optimizer, but it spins without sleeping.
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
}
