package beldetia.marvin.modules;

import beldetia.struc.MolBond;
import beldetia.struc.SelectionMolecule;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.BitSet;

/**
 * This class implments optimization of molecular geometry
 *
 */
class Opt3D extends Optimization {
    /**
     * Static, so one flag serves every Opt3D instance and every nested class. The Dreiding
     * constructor overwrites it from its log's enabled state, which also switches debug output on
     * or off for any Opt3D already in use.
     */
    static boolean debug = false;

    /**
     * Returned by hybridizationAngle for state 2, where the middle atom of a 1-3 pair is treated
     * as linear.
     */
    static final double PI = 3.14159265358979323846;

    // equilibrium bond angle in sp2 and sp3 hybridization states
    static final double ANGLE_SP2 = 2.0943951023931953;
    /**
     * Returned by hybridizationAngle for state 4 and used by angleTerm when it places the second
     * bond; ANGLE_SP2 serves state 3.
     */
    static final double ANGLE_SP3 = 1.9106119;

    /**
     * HALF_PI equals ANGLE_90, and ANGLE_180 and ANGLE_PI both equal PI; ANGLE_120 equals
     * ANGLE_SP2.
     */
    static final double HALF_PI = 1.5707963267948966;
    static final double ANGLE_120 = 2.0943951023931953;
    static final double ANGLE_180 = 3.141592653589793;
    static final double ANGLE_90 = 1.5707963267948966;
    static final double ANGLE_PI = 3.141592653589793;
    /**
     * FIVE, TWO, ONE and SMALL_WEIGHT hold the same values that metricEnergy and metricGradient
     * write as literals for metric flags 1 to 4.
     */
    static final double FIVE = 5.0;
    static final double TWO = 2.0;
    static final double ONE = 1.0;
    static final double SMALL_WEIGHT = 0.05;

    // optimization parameters
    static double metricWeight = 50.0;
    /**
     * Static like metricWeight, so setTorsionWeight on any instance changes it for all.
     * metricGradient uses it as the constant slope of an extra coordinate once that coordinate's
     * magnitude passes distanceLimit.
     */
    static double torsionWeight = 0.1;

    /**
     * Weight of the quadratic energy on coordinates from firstFree upward, so those coordinates
     * are drawn toward zero.
     */
    static double repulsionWeight = 0.001;
    /**
     * Caps the magnitude used in that quadratic energy: an extra coordinate of 150 counts as 100,
     * and the term tops out at 0.001 * 100 * 100 / 2 = 5.
     */
    static double distanceLimit = 100.0;

    /**
     * Weight used instead of the pair's own weight once two atoms come closer than minMetric,
     * which makes close contacts far more expensive than any target mismatch.
     */
    static double penaltyWeight = 1000000.0;
    /**
     * Compared squared: a pair whose weighted squared distance is below 0.25 falls into the
     * penalty branch.
     */
    static double minMetric = 0.5;
    static final double TOLERANCE = 0.1;

    /**
     * Offset for the central differences in numericGradient, so each difference is divided by
     * 2e-5.
     */
    static double stepSize = 0.00001;

    /**
     * Atoms whose fixedFlags entry equals NONE are skipped in every energy and gradient sum, so
     * metricGradient leaves their entries at zero and the minimizer gets no push to move them.
     */
    static final int NONE = -1;

    /**
     * Supplies the atom count, the connection tables, the bonds and their desired lengths.
     */
    SelectionMolecule molecule;
    /**
     * Row i lists the atoms bonded to atom i; restraintEnergy and numericGradient walk these rows
     * to reach 1-2 and 1-3 pairs.
     */
    int[][] bondTable;
    /**
     * Indexed by two atom indices; bondTerm and bondTermDerivative read a negative entry as "no
     * bond between them".
     */
    int[][] bondIndexTable;
    /**
     * Triangular layout: the value for pair i < j sits at row i, column j - i - 1, and is a target
     * weighted squared distance, not a plain distance.
     */
    double[][] desiredMetric;
    /**
     * Same triangular layout as desiredMetric. Codes 0 to 4 select a pair weight; code 0 also
     * replaces the target by max(6, current value), so such a pair only resists coming closer.
     */
    double[][] metricFlags;
    /**
     * Entries equal to NONE mark atoms that stay out of all sums.
     */
    int[] fixedFlags;
    /**
     * One BitSet per atom; a set bit j keeps the pair out of the inverse-distance term in
     * restraintEnergy.
     */
    BitSet[] excluded;

    /**
     * Per-coordinate weights used by metric, addMetricGradient and normalizeWeighted; it needs at
     * least `dimension` entries.
     */
    double[] weights;
    /**
     * Coordinates per atom in the flat vector: atom i owns entries i * dimension to i * dimension
     * + dimension - 1.
     */
    int dimension;
    /**
     * First coordinate index that gets the quadratic pull toward zero and the displacement check
     * in hasLargeDisplacement; lower indices get neither.
     */
    int firstFree;
    
    /**
     * Optimization constructor (with dimension parameter).
     *
     * @param molecule the molecule to be optimized
     * @param desiredMetric desired values of metric coefficients
     * @param metricFlags  metric flags of the atoms
     * @param excluded array of BitSet-s defining excluded distances. If the bit is set
     * the corresponding distance is excluded from the restraint energy
     */
    Opt3D(SelectionMolecule molecule, double[][] desiredMetric,
          double[][] metricFlags, BitSet[] excluded,
          int[] fixedFlags, int dimension, double[] weights, int firstFree, Clean3D.debugPrintout printout) {
        // debugLog, maxIterations and enabled are fields of Optimization that this constructor
        // sets for the minimizer.
        debugLog = printout;

        this.molecule = molecule;
        this.dimension = dimension;
        this.excluded = excluded;
        this.weights = weights;
        this.firstFree = firstFree;

        int bondCount = this.molecule.getEdgeCount();
        int nodeCount = this.molecule.getNodeCount();
        this.bondTable = new int[nodeCount][];
        this.bondIndexTable = new int[nodeCount][];

        // These two tables replace the arrays allocated just above, so both come straight from the
        // molecule.
        this.bondTable = this.molecule.getCtab();
        this.bondIndexTable = this.molecule.getBtab();

        this.fixedFlags = fixedFlags;
        this.desiredMetric = desiredMetric;
        this.metricFlags = metricFlags;
        // Upper bound on minimizer iterations; the maxIter and maxIt arguments are passed to the
        // minimizer separately.
        maxIterations = 10000;

        enabled = true;
    }

    /**
     * Writes a static field, so the new weight applies to every Opt3D instance, not only this one.
     */
    public void setTorsionWeight(double dr) {
        this.torsionWeight = dr;
    }

    /**
     * Also static: the new metric weight applies to every instance and to both metricEnergy and
     * restraintEnergy.
     */
    public void setMetricWeight(double mw) {
        this.metricWeight = mw;
    }

    /**
     * Minimizes mp in place and then copies the first three coordinates of each atom into a fresh
     * nodeCount x 3 array, so dimension must be at least 3 and mp at least nodeCount * dimension
     * long.
     */
    public double[][] optimizeInDimension(int dim, double[] mp, double fTol, long maxIter) {
        int dimension = this.dimension;

        // One-element array used as an out parameter, so the minimizer can report back how many
        // iterations it ran.
        int nIter[] = new int[1];
        nIter[0] = 0;
        fletcherReevesMinimize(mp, fTol, nIter, maxIter);

        if (this.debug) {
            debugLog.println("Ossziteracio " + new Integer(nIter[0]).toString());
        }

        /*Get the cartesian coordinates from the multidimensional*/
        double[][] coord = new double[this.molecule.getNodeCount()][3];
        // Copies x, y and z only: with dimension 4, atom 2 reads mp[8], mp[9] and mp[10], while
        // mp[11] stays in mp.
        for (int i = 0; i < this.molecule.getNodeCount(); i++) {
            for (int dimCount = 0; dimCount < 3; dimCount++) {
                double t = mp[i * dimension + dimCount];
                coord[i][dimCount] = t;
            }
        }

        return coord;
    }


    /**
     * General functions used to get the coordinates
     * Optimize a multidimensional coordinate set
     *
     * @param mp  Multi dimensinoal coordinate vector which will be optimized.
     * @param fTol Tolerance
     * @param maxIt Maximum number of iterations
     *
     * @return The Cartesian coordinate set from the multidimensional.
     */
    public double[][] optimize(double[] mp, double fTol, long maxIt) {
        // Same flow as optimizeInDimension, with a debug dump of the weights first; mp is changed
        // in place and also holds the extra coordinates after the call.
        int dimension = this.dimension;

        int nIter[] = new int[1];
        nIter[0] = 0;

        if (this.debug) {
            debugLog.println("Metric");
            debugLog.printVector(weights);
        }

        // Drives mp toward a minimum of value(mp) using gradient(mp); nIter[0] counts the
        // iterations.
        fletcherReevesMinimize(mp, fTol, nIter, maxIt);

        if (this.debug) {
            debugLog.println("Ossziteracio " + new Integer(nIter[0]).toString());
        }

        /*Get the cartesian coordinates from the multidimensional*/
        double[][] coord = new double[this.molecule.getNodeCount()][3];

        boolean tor = false;

        if (tor == true) {
            if (this.debug) {
                debugLog.println("Perturbacio utan ");
                debugLog.printVector(mp);
            }
            nIter[0] = 0;

            fletcherReevesMinimize(mp, fTol, nIter, maxIt);
        }


        // Extracts Cartesian coordinates from the first three entries of each atom's block.
        for (int i = 0; i < this.molecule.getNodeCount(); i++) {
            for (int dimCount = 0; dimCount < 3; dimCount++) {
                double t = mp[i * dimension + dimCount];
                coord[i][dimCount] = t;
            }
        }

        return coord;
    }

    // The minimisers of Optimization call value and gradient; here they are the metric terms.
    double value(double[] mp) {
        return metricEnergy(mp);
    }

    /**
     * Supplies the analytic metricGradient to the minimizer; numericGradient is a separate
     * finite-difference version of the same energy.
     */
    double[] gradient(double[] mp) {
        return metricGradient(mp);
    }

    // energy function

    /**
     * Calculate the energy function of the metric restraints.
     *
     * @param mp current coordinate set.
     *
     * @return the value of the energy function for the coordinate set.
     */
    double metricEnergy(double[] mp) {
        // Sums a distance restraint for each unordered pair of free atoms and adds a pull toward
        // zero on each free atom's extra coordinates.
        int dim = this.dimension;
        int node = this.molecule.getNodeCount();
        double functionValue = 0.0;
        double foo = 0.0;

        for (int i = 0; i < node; i++) {
            if (this.fixedFlags[i] != NONE) { // not fixed
                // Starting j at i + 1 visits each pair once, which matches the triangular layout
                // of desiredMetric and metricFlags.
                for (int j = i + 1; j < node; j++) {
                    if (this.fixedFlags[j] != NONE) { // not fixed
                        // Column in row i for partner j: for i = 2 and j = 5, k = 2.
                        int k = j - i - 1;
                        // Flag 0 weighs by metricWeight (50 by default), flags 1 to 4 by 5, 2, 1
                        // and 0.05. Any other flag leaves the weight at 0, so only the
                        // close-contact penalty can count for that pair.
                        double weightVarConstant = 0;

                        // Restraints or metric coefficient's weight
                        if (this.metricFlags[i][k] == 0) {
                            weightVarConstant = Opt3D.metricWeight;
                        } else if (this.metricFlags[i][k] == 1) {
                            weightVarConstant = 5.0;
                        } else if (this.metricFlags[i][k] == 2) {
                            weightVarConstant = 2.0;
                        } else if (this.metricFlags[i][k] == 3) {
                            weightVarConstant = 1.0;
                        } else if (this.metricFlags[i][k] == 4) {
                            weightVarConstant = 0.05;
                        } else if (this.debug) {
                            debugLog.error("ERROR: Invalid metrid flag for "
                                         + i + " " + j + " "
                                         + this.metricFlags[i][k]);
                        }

                        // Weighted squared distance over every coordinate, including the extra
                        // ones.
                        double metricValue = metric(i, j, dim, mp);
                        double targetValue; // desired value

                        if (this.metricFlags[i][k] == 0) {
                            // With flag 0 and a current value of 4, the target becomes 6, giving a
                            // term of 50 * (sqrt 6 - 2)^2 / 2 ≈ 50 * 0.2017 / 2 ≈ 5.04; at 6 or
                            // more the term is zero.
                            targetValue = Math.max(6.0, metricValue);
                        } else {
                            // A negative target for a flagged pair ends the whole evaluation with
                            // 0, not just this pair's term.
                            if (this.desiredMetric[i][k] < 0) {
                                if (this.debug) {
                                    debugLog.error("ERROR: Invalid desired metrid for "
                                                 + i + " " + j);
                                }
                                return 0.0;
                            }
                            targetValue = this.desiredMetric[i][k];
                        }

                        // At 0.25 or more the term is harmonic in the square roots: value 2.25
                        // against target 4 gives |1.5 - 2| = 0.5 and a term of weight * 0.125.
                        if (metricValue >= (minMetric * minMetric)) {
                            double cc = Math.abs(Math.sqrt(metricValue)
                                    - Math.sqrt(targetValue));

                            functionValue += weightVarConstant * cc * cc / 2;
                        } else {
                            // Below 0.25 the pair's own weight is replaced by penaltyWeight. Value
                            // 0.09 gives |0.3 - 0.5| = 0.2 and 1e6 * 0.04 / 2 = 20000. At value 0
                            // or below the square-root form takes over, giving 0.5 at exactly 0,
                            // so the two forms meet there.
                            double cc = Math.sqrt((minMetric * minMetric)
                                           - metricValue);
                            if (metricValue > 0.0) {
                                cc = Math.abs(Math.sqrt(metricValue) - minMetric);
                            }
                            functionValue += penaltyWeight * cc * cc / 2;

                            if (metricValue <= 0) {
                                if (this.debug) {
                                    debugLog.println("ERROR: Invalid actual metrid for "
                                                   + i + " " + j + " " + metricValue
                                                   + " " + functionValue);
                                }
                            }
                        } // else
                    } // if j fixeds
                } // for j

                // torsion
                for (int dimCount = firstFree; dimCount < dim; dimCount++) {
                    double f = (torsionWeight
                                * Math.min(Math.abs(mp[i * dim + dimCount]), 0.0));
                    // Caps the magnitude at distanceLimit before squaring, so an extra coordinate
                    // of 20 adds 0.001 * 400 / 2 = 0.2 while one of 150 adds the same 5 as one of
                    // 100.
                    double rr = Math.min(Math.abs(mp[i * dim + dimCount])
                                         , this.distanceLimit);

                    functionValue += ((repulsionWeight * rr * rr / 2)
                                      + (f));

                } //for d
            } // if i fixeds
        } // for i

        return functionValue;
    }

    // gradient of energy function

    /**
     * Calculate the gradient of the energy function of the metric restraints.
     *
     * @param mp current coordinate set.
     *
     * @return the gradient of the energy function for the coordinate set.
     */
    double[] metricGradient(double[] mp) {
        // Builds the gradient of metricEnergy pair by pair, using the same weights, targets and
        // threshold so both describe the same surface.
        int dim = this.dimension; // dimension of the molecule
        int node = this.molecule.getNodeCount();

        Clean3D t = new Clean3D();

        double functionValue = 0.0;
        double foo = 0.0;

        // Entries of fixed atoms are never written and stay zero.
        double[] grad = new double[mp.length];
        double[] Fi = new double[mp.length];

        for (int i = 0; i < node; i++) {
            if (this.fixedFlags[i] != NONE) {
                for (int j = i + 1; j < node; j++) { // run through vertices
                    if (this.fixedFlags[j] != NONE) {
                        int k = j - i - 1;
                        double weightVarConstant = 0.0;

                        // Restraints or metric coefficient's weight
                        if (this.metricFlags[i][k] == 0) {
                            weightVarConstant = Opt3D.metricWeight;
                        } else if (this.metricFlags[i][k] == 1) {
                            weightVarConstant = 5.0;
                        } else if (this.metricFlags[i][k] == 2) {
                            weightVarConstant = 2.0;
                        } else if (this.metricFlags[i][k] == 3) {
                            weightVarConstant = 1.0;
                        } else if (this.metricFlags[i][k] == 4) {
                            weightVarConstant = 0.05;
                        } else if (this.debug) {
                            debugLog.println("ERROR: Invalid metrid flag for " + i + " " + j);
                        }

                        // Weighted squared distance of the pair, the same quantity metricEnergy
                        // calls metricValue.
                        double cc = metric(i, j, dim, mp);

                        if (cc <= 0) {
                            double foo1 = -Math.sqrt(-cc) * penaltyWeight;
                        }

                        double targetValue;

                        if (this.metricFlags[i][k] == 0) {
                            // Same flag-0 rule as in metricEnergy: the target follows the current
                            // value once it is 6 or more, so the difference and the force vanish.
                            targetValue = Math.max(6.0, cc);
                        } else {
                            // Returns the gradient accumulated so far when a flagged pair has a
                            // negative target, mirroring the early 0 in metricEnergy.
                            if (this.desiredMetric[i][k] < 0) {
                                if (this.debug) {
                                    debugLog.println("ERROR: Invalid desired metrid for " + i + " " + j);
                                }
                                return grad;
                            }
                            targetValue = this.desiredMetric[i][k];
                        }

                        // For E = w(sqrt m - sqrt t)^2 / 2 the derivative with respect to sqrt m
                        // is w * metricDif. addMetricGradient multiplies that by the derivative of
                        // sqrt m along atom i's coordinates, and the swapped call gives atom j the
                        // opposite share.
                        if (cc >= (minMetric * minMetric)) {
                            double metricDif = Math.sqrt(cc) - Math.sqrt(targetValue);

                            addMetricGradient(grad, i, j, mp, (weightVarConstant
                                               * metricDif), dim);

                            addMetricGradient(grad, j, i, mp, (weightVarConstant
                                               * metricDif), dim);

                            functionValue += weightVarConstant * metricDif * metricDif / 2;
                        } else {
                            // Signed version of the penalty distance: value 0.09 gives metricDif =
                            // 0.3 - 0.5 = -0.2 and a factor of -200000, so the gradient pushes the
                            // two atoms apart.
                            double metricDif = -Math.sqrt((minMetric * minMetric)
                                                          - cc);
                            if (cc > 0.0) {
                                metricDif = Math.sqrt(cc) - minMetric;
                            }

                            double penalty = penaltyWeight;
                            addMetricGradient(grad, i, j, mp, (penalty * metricDif), dim);
                            addMetricGradient(grad, j, i, mp, (penalty * metricDif), dim);

                            functionValue += penalty * metricDif * metricDif / 2;

                            if (cc <= 0) {
                                if (this.debug) {
                                    debugLog.println("ERROR: Invalid actual metrid for "
                                                   + i + " " + j + " " + cc);
                                }
                            }
                        }
                    } // if j vertice not fixed
                } // if j

                // torsion
                double torsion = 0;
                double f;
                // Within distanceLimit the slope is repulsionWeight * x, the derivative of the
                // quadratic energy: x = 20 gives 0.02. Beyond it the slope is torsionWeight times
                // the sign of x: x = -150 gives -0.1.
                for (int dimCount = firstFree; dimCount < dim; dimCount++) {
                    torsion = (mp[i * dim + dimCount]
                               * mp[i * dim + dimCount]);

                    f = repulsionWeight * mp[i * dim + dimCount];
                    if (Math.abs(mp[i * dim + dimCount]) > this.distanceLimit) {
                        f = torsionWeight * mp[i * dim + dimCount]
                            / Math.abs(mp[i * dim + dimCount]);
                    }

                    grad[i * dim + dimCount] += f;
                }

            } // if i fixed
        } //for i

        return grad;
    }

    /**
     * Calculate the restraint energy of bonds, angles and non excluded distances.
     *
     * @param mp current coordinate set.
     *
     * @return the value of the energy function for the coordinate set.
     */
    double restraintEnergy(double[] mp) {
        // Sums three kinds of terms over free atoms: bond-length restraints, 1-3 distance
        // restraints from bond angles, and an inverse-distance term for pairs not marked in
        // excluded.
        int dim = this.dimension;
        int node = this.molecule.getNodeCount();
        double functionValue = 0;

        for (int i = 0; i < node; i++) {
            if (this.fixedFlags[i] != NONE) { // not fixed
                // Each bonded neighbour i2 with a larger index gives a bond term weighted by 5;
                // the i2 > i test counts every bond once.
                for (int j = 0; j < this.bondTable[i].length; j++) {
                    int i2 = this.bondTable[i][j];
                    if ((i2 > i) &&
                        (this.fixedFlags[i2] != NONE)) { // not fixed

                        functionValue += 5.0 * bondTerm(i, i2,
                                                           metric(i, i2, dim, mp));
                    }

                    // Neighbours k of i2 give the 1-3 pair i–i2–k, counted when k > i, weighted by
                    // 2. The test also keeps i itself, which is always a neighbour of i2, out of
                    // the sum.
                    for (int kk = 0; kk < this.bondTable[i2].length; kk++) {
                        int k = this.bondTable[i2][kk];

                        if ((k > i) &&
                            (this.fixedFlags[k] != NONE)) { // not fixed
                            functionValue += 2.0 * angleTerm(i, i2, k,
                                                               metric(i, k, dim,
                                    mp));
                        }
                    }

                } // for j

                // Adds metricWeight / sqrt(|m|) for each later non-excluded free atom: m = 4 adds
                // 50 * 0.5 = 25, and the term grows without bound as the pair closes.
                for (int j = i + 1; j < node; j++) {
                    if (!this.excluded[i].get(j) && this.fixedFlags[j] != NONE) {
                        double cc = metric(i, j, dim, mp);
                        functionValue += metricWeight * inverseRoot(cc);
                    }
                }

                // torsion
                for (int dimCount = firstFree; dimCount < dim; dimCount++) {
                    // Quadratic term torsionWeight * x^2 on each extra coordinate, pulling it
                    // toward zero.
                    double f = (mp[i * dim + dimCount]
                                * mp[i * dim + dimCount]);

                    functionValue += ((torsionWeight * f));
                }
            } // if i fixed
        } // for i

        return functionValue;
    }

    /**
     * Calculate the numeric gradient of the metric energy function.
     *
     * @param mp current coordinate set.
     *
     * @return the gradient of the energy function for the coordinate set.
     */
    double[] numericGradient(double[] mp) {
        // Returns the central-difference gradient of metricEnergy for every coordinate of every
        // atom; mp is shifted by ±stepSize and put back after each coordinate.
        int dim = this.dimension;
        int node = this.molecule.getNodeCount();
        double[] Fi = new double[mp.length];
        double[] grad = new double[mp.length];

        if (this.debug) {
            debugLog.println("Start Numeric Gradient ");
        }

        // Fixed atoms need no test here: their coordinates never enter metricEnergy, so E1 equals
        // E2 and their entries come out zero.
        for (int i = 0; i < node; i++) {
            for (int dimCount = 0; dimCount < dim; dimCount++) {

                // Energy at x + h, then at x - h: a difference E1 - E2 of 3e-5 gives a slope of
                // 3e-5 / 2e-5 = 1.5.
                mp[i * dim + dimCount] += stepSize;
                double E1 = metricEnergy(mp);

                mp[i * dim + dimCount] -= 2.0 * stepSize;
                double E2 = metricEnergy(mp);
                grad[i * dim + dimCount] += (E1 - E2) / (2.0 * stepSize);

                // Moves the coordinate back by one step, from x - h to x, before the next
                // coordinate is probed.
                mp[i * dim + dimCount] += stepSize;
            }

            if (this.fixedFlags[i] != NONE) { // not fixed
                for (int j = 0; j < this.bondTable[i].length; j++) {
                    int i2 = this.bondTable[i][j];
                    if ((i2 > i) &&
                        (this.fixedFlags[i2] != NONE)) { // not fixed
                        addMetricGradient(Fi, i, i2, mp
                                                    , (5.0 * bondTermDerivative(i, i2,
                                metric(i, i2, dim, mp))), dim);
                    }

                    // run through all atoms bond to the j
                    for (int kk = 0; kk < this.bondTable[i2].length; kk++) {
                        int k = this.bondTable[i2][kk];

                        if ((k > i)
                            && (this.fixedFlags[k] != NONE)) {
                            addMetricGradient(Fi, i, k, mp
                                                        , (2.0 * angleTermDerivative(i, i2, k,
                                    metric(i, k, dim, mp))), dim);
                        }
                    }
                } // for j
            } // if fixes

            for (int j = 0; j < node; j++) {
                if (!this.excluded[i].get(j) && this.fixedFlags[i] != NONE) {
                    double cc = metric(i, j, dim, mp);
                    addMetricGradient(Fi, i, j, mp
                                                , (metricWeight * negativeInverse(cc)), dim);
                }
            } // for j

            double f;
            for (int dimCount = firstFree; dimCount < dim; dimCount++) {
                f = (2.0 * mp[i * dim + dimCount]);
                Fi[i * dim + dimCount] += (torsionWeight * f);
            }
        }


        if (this.debug) {
            debugLog.println("Complete Numeric Gradient ");
        }

        return grad;
    }

    // bond length calculation functions

    /**
     * Calculate the squared deviation of a bond from its desired length.
     *
     * @param i current atom.
     * @param j bonded atom.
     * @param sum is the sum of squares of Cartesian coordinate differences
     *
     * @return the squared deviation, 0 if there is no bond.
     */
    double bondTerm(int i, int j, double sum) {
        // Squared deviation of the bond length from the molecule's desired length: sum 2.25 with
        // desired 1.54 gives (1.5 - 1.54)^2 = 0.0016.
        int bondIndex = this.bondIndexTable[i][j];

        // A negative entry means the two atoms share no bond, so the term is 0.
        if (bondIndex < 0) {
            return 0;
        }

        MolBond bond = this.molecule.getBond(bondIndex);
        double desiredLength = this.molecule.getDesiredLength(bond);

        // The absolute value keeps the square root defined if a caller passes a slightly negative
        // sum.
        double lenv = Math.sqrt(Math.abs(sum)) - desiredLength;

        return lenv * lenv;
    }


    /**
     * Calculate the derivative of the bond length term.
     *
     * @param i current atom.
     * @param j bonded atom.
     * @param sum is the sum of squares of Cartesian coordinate differences
     *
     * @return the derivative, 0 if there is no bond.
     */
    double bondTermDerivative(int i, int j, double sum) {
        // Derivative of bondTerm with respect to the bond length r, 2(r - L): r = 1.5 and L = 1.54
        // give -0.08.
        int bondIndex = this.bondIndexTable[i][j];
        if (bondIndex < 0) {
            return 0;
        }

        MolBond bond = this.molecule.getBond(bondIndex);
        double desiredLength = this.molecule.getDesiredLength(bond);

        return 2 * (Math.sqrt(Math.abs(sum)) - desiredLength);
    }

    /**
     * Calculate the squared deviation of a 1-3 distance from the value
     * given by the bond lengths and the hybridization of the middle atom.
     *
     * @param i current atom index
     * @param j bonded atom (by i) index
     * @param k bonded atom (with j) index
     * @param sum This sum of squares of Cartesian coordinate differences
     *
     * @return the value of the energy function for the coordinate set.
     */
    double angleTerm(int i, int j, int k, double sum) {
        // Both bonds i–j and j–k are looked up without a sign check, so the caller must pass a
        // path of two existing bonds with j in the middle.
        MolBond bondi = this.molecule.getBond(this.bondIndexTable[i][j]);
        MolBond bondj = this.molecule.getBond(this.bondIndexTable[j][k]);

        double desiredLengthI = this.molecule.getDesiredLength(bondi);
        double desiredLengthJ = this.molecule.getDesiredLength(bondj);

        // Bond angle at j taken from its hybridization state; an unknown state gives 0 and the
        // desired distance collapses to |Li - Lj|.
        double torsAngle = hybridizationAngle(this.molecule.getAtom(j).getHybridizationState());
        // Places bond j at that angle from bond i, so the desired squared 1-3 distance is Lj²
        // sin²θ + (Li - Lj cos θ)², the law of cosines Li² + Lj² - 2 Li Lj cos θ.
        double cY = desiredLengthJ * Math.sin(torsAngle);
        double cX = desiredLengthJ * Math.cos(torsAngle);

        // With Li = Lj = 1.54 and the tetrahedral ANGLE_SP3 (cos θ ≈ -1/3) this is about 2 *
        // 2.3716 * 4/3 ≈ 6.324, a desired distance of about 2.515.
        double sumParticle = cY * cY
                              + (desiredLengthI - cX) * (desiredLengthI - cX);

        double actual = Math.sqrt(Math.abs(sum));
        double desired = Math.sqrt(sumParticle);

        return (actual - desired) * (actual - desired);
    }

    /**
     * Calculate the derivative of the 1-3 distance term.
     *
     * @param i current atom index
     * @param j bonded atom (with "i") index
     * @param k bonded atom (with "j") index
     * @param sum This sum of squares of Cartesian coordinate differences
     *
     * @return the derivative of the term.
     */
    double angleTermDerivative(int i, int j, int k, double sum) {
        // Derivative of angleTerm with respect to the actual 1-3 distance, 2(actual - desired),
        // with the desired distance built the same way.
        MolBond bondi = this.molecule.getBond(this.bondIndexTable[i][j]);
        MolBond bondj = this.molecule.getBond(this.bondIndexTable[j][k]);

        double desiredLengthI = this.molecule.getDesiredLength(bondi);
        double desiredLengthJ = this.molecule.getDesiredLength(bondj);

        double torsAngle = hybridizationAngle(this.molecule.getAtom(j).getHybridizationState());
        double cY = desiredLengthJ * Math.sin(torsAngle);
        double cX = desiredLengthJ * Math.cos(torsAngle);

        return 2.0 * (Math.sqrt(Math.abs(sum))
                - Math.sqrt(cY * cY + (desiredLengthI - cX) * (desiredLengthI - cX)));
    }

    /**
     * Calculate the deviation of a 1-4 squared distance from the sum of the
     * squared desired bond lengths.
     */
    double torsionTerm(int i, int j, int k, int l, double sum) {
        // Absolute gap between the squared 1-4 distance and the sum of the three squared bond
        // lengths: lengths of 1.5 give 6.75, so a sum of 9 yields 2.25.
        MolBond bondi = this.molecule.getBond(this.bondIndexTable[i][j]);
        MolBond bondj = this.molecule.getBond(this.bondIndexTable[j][k]);
        MolBond bondk = this.molecule.getBond(this.bondIndexTable[k][l]);

        double desiredLengthI = this.molecule.getDesiredLength(bondi);
        double desiredLengthJ = this.molecule.getDesiredLength(bondj);
        double desiredLengthK = this.molecule.getDesiredLength(bondk);

        double squares = desiredLengthI * desiredLengthI + desiredLengthJ * desiredLengthJ
                + desiredLengthK * desiredLengthK;

        return sum > squares ? sum - squares : squares - sum;
    }

    /**
     * Calculate the derivative of the 1-4 distance term.
     */
    double torsionTermDerivative(int i, int j, int k, int l, double sum) {
        // Returns the 1-4 distance with a sign: positive when the squared distance exceeds the sum
        // of squared bond lengths, negative otherwise.
        MolBond bondi = this.molecule.getBond(this.bondIndexTable[i][j]);
        MolBond bondj = this.molecule.getBond(this.bondIndexTable[j][k]);
        MolBond bondk = this.molecule.getBond(this.bondIndexTable[k][l]);

        double desiredLengthI = this.molecule.getDesiredLength(bondi);
        double desiredLengthJ = this.molecule.getDesiredLength(bondj);
        double desiredLengthK = this.molecule.getDesiredLength(bondk);

        if (sum > desiredLengthI * desiredLengthI
                + desiredLengthJ * desiredLengthJ + desiredLengthK * desiredLengthK) {
            return Math.sqrt(Math.abs(sum));
        } else {
            return -Math.sqrt(Math.abs(sum));
        }
    }


    double inverseRoot(double sum) {
        // Inverse distance; a zero sum gives positive infinity in double arithmetic.
        return 1/Math.sqrt(Math.abs(sum));
    }


    double negativeInverse(double sum) {
        // Negative reciprocal of its argument, the weighted squared distance here, not its square
        // root.
        sum = -1/sum;

        return sum;
    }

    // bond angle belonging to the hybridization state
    double hybridizationAngle(int order) {
        // Maps state 2 to PI, state 3 to ANGLE_SP2 and state 4 to ANGLE_SP3; any other state logs
        // when debugging and falls through to 0.
        if (order == 2) {
            return PI;
        } else if (order == 3) {
            return ANGLE_SP2;
        } else if (order == 4) {
            return ANGLE_SP3;
        } else if (this.debug) {
            debugLog.println("Oh my God, I don't know the hybridization");
        }

        return 0;
    }


    // weighted squared distance of two atoms
    double metric(int i, int j, int dim, double[] mp) {
        // Weighted squared distance over all dim coordinates: with weights {1, 1, 1, 0.5} and
        // differences (1, 0, 0, 2) it is 1 + 0.5 * 4 = 3.
        double cc = 0.0;

        for (int dimCount = 0; dimCount < dim; dimCount++) {
            // run through all coordinates
            double p = mp[i * dim + dimCount];
            double t = mp[j * dim + dimCount];

            cc = cc + ((p - t) * (p - t)) * this.weights[dimCount];
        }

        return cc;
    }

    /**
     * Adds dp * weights[k] * (x_i - x_j)_k / sqrt(m) to atom i's entries only, which is dp times
     * the gradient of sqrt(m) with respect to atom i; callers make a second call with i and j
     * swapped for atom j. Coincident atoms make the norm zero and the division gives NaN.
     */
    void addMetricGradient(double[] grad, int i, int j, double[] mp, double dp,
                                                                                        int dim) {
        double[] xij = new double[dim];
        double[] xji = new double[dim];

        for (int k = 0; k < dim; k++) {
            xij[k] = mp[i * dim + k];
            xji[k] = mp[j * dim + k];
        }

        // Vector from atom j to atom i; normalizing it by the weighted norm gives (x_i - x_j) /
        // sqrt(m).
        double[] metricVec = difference(xij, xji);

        // normalize the metric coefficients vector
        normalizeWeighted(metricVec, this.weights);

        for (int k = 0; k < dim; k++) {
            grad[i * dim + k] += (metricVec[k] * dp * this.weights[k]);
        }
    }

    /**
     * Divides c in place by its weighted norm sqrt(|Σ c² o|), so afterwards Σ c² o is ±1; a zero
     * vector gives NaN entries.
     */
    static void normalizeWeighted(double[] c, double[] o) {
        double sum = 0.0;

        for (int i = 0; i < c.length; i++) {
            sum += (c[i] * c[i] * o[i]);
        }

        sum = Math.sqrt(Math.abs(sum));

        for (int i = 0; i < c.length; i++) {
            c[i] /= sum;
        }
    }

    /**
     * normalize a vector in n-dimensional space.
     *
     * @param c vector to be normalized.
     */
    static void normalize(double[] c) {
        // Divides c in place by its Euclidean length; a zero vector gives NaN entries, unlike
        // normalizeSafe.
        double sum = 0.0;

        for (int i = 0; i < c.length; i++) {
            sum += (c[i] * c[i]);
        }

        sum = Math.sqrt(sum);

        for (int i = 0; i < c.length; i++) {
            c[i] /= sum;
        }
    }

    /**
     * calculate the weighted norm of a vector in n-dimensional space.
     *
     * @param c the vector.
     * @param o the weights.
     */
    static double weightedNorm(double[] c, double[] o) {
        // Same weighted norm that normalizeWeighted divides by, returned without changing c.
        double sum = 0.0;

        for (int i = 0; i < c.length; i++) {
            sum += (c[i] * c[i] * o[i]);
        }

        return Math.sqrt(Math.abs(sum));
    }

    /**
     * Calculates the difference between two vectors.
     *
     * @param a vector a.
     * @param b vector b.
     *
     * @return The difference vector (a - b).
     */
    public static double[] difference(double[] a, double[] b) {
        // Result has a's length, so b must be at least as long.
        double[] ab = new double[a.length];

        for (int i = 0; i < ab.length; i++) {
            ab[i] = a[i] - b[i];
        }

        return ab;
    }

    /**
     * Calculates the difference between two vectors.
     *
     * @param a vector a array.
     * @param b vector b array.
     * @param firstAtomNb the first vector position in the array.
     * @param secondAtomNb the second vector position in the array.
     * @param dim the dimension
     *
     * @return The difference vector.
     */
    public static double[] atomDifference(double[] a, double[] b, int firstAtomNb,
                                                    int secondAtomNb,
                                                    int dim) {
        // Takes atom firstAtomNb's block from a and atom secondAtomNb's block from b: firstAtomNb
        // 2 with dim 3 reads a[6] to a[8].
        double[] ab = new double[dim];

        for (int i = 0; i < dim; i++) {
            ab[i] = a[firstAtomNb * dim + i] - b[secondAtomNb * dim + i];
        }

        return ab;
    }

    /**
         * normalize a vector, a zero vector stays zero.
         *
         * @param a vector to be normalized.
         */
    public static void normalizeSafe(double[] a) {
        // Multiplying by 1/length, or by 0 when the length is 0, keeps a zero vector at zero
        // instead of producing NaN.
        double aLen = 0.0;

        for (int i = 0; i < a.length; i++) {
            aLen += (a[i] * a[i]);
        }

        aLen = Math.sqrt(aLen);

        double xTmp = 0.0;

        if (aLen > 0) {
            xTmp = 1 / aLen;
        }

        for (int i = 0; i < a.length; i++) {
            a[i] = a[i] * xTmp;
        }
    }

    /**
     * Reports whether any coordinate from firstFree upward, for any atom, moved by more than
     * maxMove; it stops at the first one found.
     */
    boolean hasLargeDisplacement(double[] delVec, double maxMove) {
        for (int i = 0; i < this.molecule.getNodeCount(); i++) {
            for (int dimCount = firstFree; dimCount < this.dimension;
                         dimCount++) {
                if (Math.abs(delVec[i * this.dimension + dimCount]) > maxMove) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Moves the three columns with the largest absolute sums to the front.
     *
     * @param values the coordinate array
     * @param columnWeights column weights, only positive columns are summed
     */
    void sortCoordinates(double[] values, double[] columnWeights, int m, int n,
                                                               int arrayLength) {
        // values holds one row of m columns per atom. Each positive-weight column is summed by
        // absolute value; other columns keep sum 0.
        if (this.debug) {
            debugLog.println(arrayLength + " atom " + (values.length / m));
        }

        double[] maxInCol = new double[m];

        for (int k = 0; k < m; k++) {
            if (columnWeights[k] > 0) {
                double maxc = 0;

                for (int i = 0; i < arrayLength; i++) {
                    maxc += Math.abs(values[(i * m) + k]);
                }

                maxInCol[k] = maxc;
            }
        }

        // Three rounds, each swapping the column with the largest remaining sum into position i.
        // Sums {1, 9, 0, 4, 7} move columns 1, 4 and 3 to the front in that order; column weights
        // travel with their columns.
        for (int i = 0; i < 3; i++) { // looking for the three maximum

            // looking for maximum
            int maxVal = -1;
            // Starting below zero lets a column with sum 0 still be chosen, so maxVal is always a
            // real index once m > 0.
            double max = -1;

            for (int j = 0; j < m; j++) {
                if (max < maxInCol[j]) {
                    maxVal = j;
                    max = maxInCol[j];
                }
            }

            // reorganize coordinates
            for (int j = 0; j < arrayLength; j++) {
                double t = values[(j * m) + i];

                values[(j * m) + i] = values[(j * m) + maxVal];
                values[(j * m) + maxVal] = t;
            }

            double tmp = columnWeights[i];

            columnWeights[i] = columnWeights[maxVal];
            columnWeights[maxVal] = tmp;
            // The displaced column keeps its sum at its new place, and position i is zeroed so the
            // column just placed there is never picked again.
            maxInCol[maxVal] = maxInCol[i];
            maxInCol[i] = 0;
        } // for i
    } // sortCoordinates


    /**
     * Position Verlet step with unit mass, r = 2b - a - c·dt², where a is the previous position, b
     * the current one and c the gradient, so the atoms accelerate down the gradient.
     */
    static void verletStep(double[] aVec, double[] bVec, double[] rVec,
                                                                       double[] cVec, double deltaT,
    int colLength, int rowLength) {
        for (int i = 0; i < colLength; i++) {
            for (int j = 0; j < rowLength; j++) {
                rVec[(i * rowLength) + j] = 2.0 * bVec[(i * rowLength) + j]
                                            - aVec[(i * rowLength) + j]
                                            - cVec[(i * rowLength) + j]
                                                  * deltaT * deltaT;
            }
        }
    }

    /**
     * x holds the previous positions and mp the current ones. Copying mp into x first gives zero
     * initial velocity: with x = mp = 1, gradient 2 and step 0.1, the first new position is 2 - 1
     * - 0.02 = 0.98.
     */
    void verlet(double[] mp, int steps, double timeStep) {
        int dim = this.dimension;

        int arrayLength = mp.length;
        double[] x = new double[arrayLength];
        double[] xnew = new double[arrayLength];
        double[] accel = new double[arrayLength];

        System.arraycopy(mp, 0, x, 0, arrayLength);

        for (int i = 0; i < steps; i++) {
            // Acceleration comes from the analytic metric gradient at the current positions.
            accel = metricGradient(mp);

            verletStep(x, mp, xnew, accel, timeStep,
                           arrayLength / dim, dim);

            // Shifts the history: the current positions become the previous ones and the new
            // positions become current, in that order, before the atoms are updated.
            System.arraycopy(mp, 0, x, 0, arrayLength);
            System.arraycopy(xnew, 0, mp, 0, arrayLength);
            // Writes each step's positions to the molecule's atoms, so the molecule follows the
            // trajectory while it runs.
            setCoordinates(this.molecule, mp);
        }
    }


    /**
     * Runs the Verlet integration with a fixed step of 0.1 and returns x, y and z of each atom,
     * like optimize does.
     */
    double[][] verletOptimize(double[] mp, int steps) {
        this.verlet(mp, steps, 0.1);

        // Get the cartesian coordinates from the multidimensional
        int dim = this.dimension;

        double[][] coord = new double[this.molecule.getNodeCount()][3];

        for (int i = 0; i < this.molecule.getNodeCount(); i++) {
            for (int dimCount = 0; dimCount < 3; dimCount++) {
                coord[i][dimCount] = mp[i * dim + dimCount];
            }
        }

        return coord;
    }


    /**
     * setting the coordinates to the atoms of the molecule.
     *
     * @param mol       molecule to set the coordinates to.
     * @param coord     coordinates to be set.
     */
    static void setCoordinates(SelectionMolecule mol, double[] coord) {
        int atomCount = mol.getNodeCount();
        // Infers coordinates per atom from the array length: 40 entries for 10 atoms give 4, and
        // only the first three of each block go to the atom. An empty molecule falls back to 3.
        int dim = atomCount > 0 ? coord.length / atomCount : 3;

        for (int i = 0; i < atomCount; i++) {
            mol.getAtom(i).setXYZ(coord[(i * dim) + 0],
                                  coord[(i * dim) + 1],
                                  coord[(i * dim) + 2]);
        } // for
    } //setCoordinates

    /**
     * Calculates the arccos function.
     *
     * @param cosVal the cos value, clamped to [-1, 1]
     *
     * @return The arccos (cos_value).
     */
    public static double safeAcos(double cosVal) {
        // Clamping keeps rounding results such as 1.0000000002 from making acos return NaN.
        return Math.acos(Math.max(-1.0, Math.min(1.0, cosVal)));
    }




    /**
     * Evaluates the force-field energy and, on request, its Cartesian gradient for a MolCT.
     * energyTerms first stores each bond's vector and length, then the term methods read those
     * cached vectors and add their derivatives into gradient. Term methods reuse the shared
     * scratch, pairVectors and energyOut buffers, so their results must be read before the next
     * call.
     */
    public static class Dreiding {
        MolCT mol = null;
        /**
         * Shared with mol: loadAtoms writes atom indices here before mol.loadTmpCoords fills
         * coords.
         */
        int[] tmpAtoms = null;
        int[] atomTypes = null;
        int[][] neighbours = null;
        int[] bondAtom1 = null;
        int[] bondAtom2 = null;
        int[] bondOrders = null;
        int[][] neighbourBondOrders = null;
        int[][] neighbourBonds = null;
        int[] atomicNumbers = null;
        /**
         * Temporary coordinate rows owned by mol; bondVector reads rows 0 and 1 right after
         * loading two atoms.
         */
        double[][] coords = null;
        /**
         * One row per bond: the vector pos(bondAtom1) - pos(bondAtom2) in entries 0 to 2 and its
         * length in entry 3.
         */
        double[][] bondVectors = null;
        /**
         * The same bond vectors divided by their lengths, pointing from bondAtom2 to bondAtom1;
         * term methods flip copies to orient them from a shared atom.
         */
        double[][] unitBondVectors = null;
        /**
         * Ten reusable three-vectors. Each term method restarts scratchIndex at 0 and hands out
         * consecutive rows, so a term must finish with its vectors before another term starts.
         */
        double[][] scratch = null;
        /**
         * Four-entry vectors (difference plus length) for atom pairs that need not be bonded.
         */
        double[][] pairVectors = null;
        /**
         * Two-entry output, energy then derivative, overwritten by each DreidingEqn call that
         * writes into it.
         */
        double[] energyOut = null;
        /**
         * Half-width of the interval isZero treats as zero.
         */
        double tolerance = 0.000001;
        int scratchCount = 10;
        int scratchIndex;
        /**
         * Per-atom energy gradient. Terms only add to it; energyTerms clears it when forces are
         * requested.
         */
        double[][] gradient = null;
        Clean3D.debugPrintout log = null;

        public Dreiding(MolCT molIn, Clean3D.debugPrintout log) {
            this.log = log;
            // Sets the shared static debug flag, which also governs debug output of every Opt3D
            // instance.
            Opt3D.debug = this.log != null && this.log.isEnabled();


            if (Opt3D.debug) {
                this.log.println("Dreiding initialization.");
            }

            mol = molIn;
            neighbours = mol.getNeighbours();
            bondAtom1 = mol.getBondAtom1();
            bondAtom2 = mol.getBondAtom2();
            bondOrders = mol.getBondOrders();
            neighbourBondOrders = mol.getNeighbourBondOrders();
            neighbourBonds = mol.getNeighbourBonds();
            atomicNumbers = mol.getAtomicNumbers();
            tmpAtoms = mol.getTmpAtoms();
            coords = mol.getTmpCoords();
            // Per-bond caches are sized by bond count and the gradient by atom count, both fixed
            // at construction.
            bondVectors = new double[bondAtom1.length][4];
            unitBondVectors = new double[bondAtom1.length][3];
            scratch = new double[scratchCount][3];
            pairVectors = new double[scratchCount][4];
            energyOut = new double[2];
            gradient = new double[atomicNumbers.length][3];
            // Atom types are assigned once here from atomic numbers, neighbours and bond orders,
            // and every term reads them afterwards.
            atomTypes = DreidingParms.atomTypes(atomicNumbers, neighbours,
                                                              neighbourBondOrders);

            if (Opt3D.debug) {
                this.log.println("Atomic numbers ");

                for (int i = 0; i < atomicNumbers.length; i++) {
                    this.log.println(" " + atomicNumbers[i] + " " +
                                       DreidingParms.typeNames[atomTypes[i]]);
                }
            }
        }

        public void loadAtoms(int atom0, int atom1, int atom2, int atom3,
                                                               int nTmpAtoms) {
            // Unused slots are filled with 0 by the two- and three-atom wrappers, and nTmpAtoms
            // tells mol how many slots to load.
            tmpAtoms[0] = atom0;
            tmpAtoms[1] = atom1;
            tmpAtoms[2] = atom2;
            tmpAtoms[3] = atom3;
            mol.loadTmpCoords(nTmpAtoms);
        }

        public void loadFourAtoms(int atom0, int atom1, int atom2, int atom3) {
            loadAtoms(atom0, atom1, atom2, atom3, 4);
        }

        public void loadThreeAtoms(int atom0, int atom1, int atom2) {
            loadAtoms(atom0, atom1, atom2, 0, 3);
        }

        public void loadTwoAtoms(int atom0, int atom1) {
            loadAtoms(atom0, atom1, 0, 0, 2);
        }

        public static void scale(final double[] x0, final double scale,
                                                                       double[] res) {
            // Handles three components even for longer arrays, and res may be x0 itself because
            // each entry reads only its own index.
            final int n = 3;

            for (int j = 0; j < n; ++j) {
                res[j] = x0[j] * scale;
            }
        }

        public static void add(final double[] x0, final double[] x1,
                                                                       double[] res) {
            final int n = 3;

            for (int j = 0; j < n; ++j) {
                res[j] = x0[j] + x1[j];
            }
        }

        // vector between two atoms, its length in res[3]
        public void bondVector(int atom0, int atom1, double[] res) {
            // Vector from atom1 to atom0 with its length in res[3]: atom0 at (1, 2, 2) and atom1
            // at the origin give (1, 2, 2, 3).
            loadTwoAtoms(atom0, atom1);
            res[0] = coords[0][0] - coords[1][0];
            res[1] = coords[0][1] - coords[1][1];
            res[2] = coords[0][2] - coords[1][2];
            res[3] = Math.sqrt((res[0] * res[0]) + (res[1] * res[1]) +
                               (res[2] * res[2]));
        }

        public static double dot(final double[] a, final double[] b) {
            return ((a[0] * b[0]) + (a[1] * b[1]) + (a[2] * b[2]));
        }

        public static void cross(final double[] x0, final double[] x1,
                                                                        double[] res) {
            // res must be a different array from both inputs: later components read x0 and x1
            // after earlier entries of res are written.
            res[0] = x0[1] * x1[2] - x0[2] * x1[1];
            res[1] = x0[2] * x1[0] - x0[0] * x1[2];
            res[2] = x0[0] * x1[1] - x0[1] * x1[0];
        }

        public static void unitVector(final double x[], double[] res) {
            // Takes the magnitude over all of x but scale writes only three entries, so callers
            // pass three-element vectors; a zero vector yields infinite or NaN entries.
            final int n = x.length;
            double mag2 = 0;

            for (int i = 0; i < n; ++i) {
                mag2 += x[i] * x[i];
            }

            scale(x, 1.0 / Math.sqrt(mag2), res);
        }

        public void copy(final double[] x, double[] res) {
            // Copies x.length entries, so res must be at least as long as x.
            for (int i = 0; i < x.length; ++i) {
                res[i] = x[i];
            }
        }

        public boolean isMetal(int atom) {
            int atomNum = atomicNumbers[atom];

            // transition metal
            if ((atomNum >= 21) && (atomNum <= 30)) {
                // Atomic numbers 21–30, 39–48, 71–80 and 103–112 count as transition metals, then
                // 57–70 and 89–102; iron (26) is a metal, calcium (20) is not.
                return true;
            }

            if ((atomNum >= 39) && (atomNum <= 48)) {
                return true;
            }

            if ((atomNum >= 71) && (atomNum <= 80)) {
                return true;
            }

            if ((atomNum >= 103) && (atomNum <= 112)) {
                return true;
            }

            // lanthanides
            if ((atomNum >= 57) && (atomNum <= 70)) {
                return true;
            }

            // actinides
            if ((atomNum >= 89) && (atomNum <= 102)) {
                return true;
            }

            return false;
        }

        /**
         * Cosine between two cached unit bond vectors after optional sign flips, so callers can
         * orient both from a shared atom; it uses scratch rows 0 and 1.
         */
        public double bondCosine(int bi, int bj,
                                                                boolean revbi,
                                                                boolean revbj) {
            copy(unitBondVectors[bi], scratch[0]);
            copy(unitBondVectors[bj], scratch[1]);

            if (revbi) {
                scale(scratch[0], -1.0, scratch[0]);
            }

            if (revbj) {
                scale(scratch[1], -1.0, scratch[1]);
            }

            return dot(scratch[0], scratch[1]);
        }

        /**
         * Cosine of the angle at b2 from the vectors b2→b1 and b2→b3: b1 = (1, 0, 0), b2 at the
         * origin and b3 = (0, 1, 0) give 0. It overwrites pairVectors rows 0 and 1, and coincident
         * atoms give NaN.
         */
        public double angleCosine(int b1, int b2, int b3) {
            bondVector(b1, b2, pairVectors[0]);
            bondVector(b3, b2, pairVectors[1]);

            return dot(pairVectors[0], pairVectors[1]) / (pairVectors[0][3] *
                pairVectors[1][3]);
        }

        public double torsionAngle(int bi, int bj,
                                                                   int bk,
                                                                   boolean revbi,
                                                                   boolean revbj,
                                                                   boolean revbk) {
            final double[] dihedEnergy = new double[3];

            final double[] temp = new double[3];

            copy(unitBondVectors[bi], scratch[0]);
            copy(unitBondVectors[bj], scratch[1]);
            copy(unitBondVectors[bk], scratch[2]);

            if (revbi) {
                scale(scratch[0], -1.0, scratch[0]);
            }

            if (revbj) {
                scale(scratch[1], -1.0, scratch[1]);
            }

            if (revbk) {
                scale(scratch[2], -1.0, scratch[2]);
            }

            final double pij = dot(scratch[0], scratch[1]);
            final double pkj = dot(scratch[2], scratch[1]);

            final double sign = -1;
            final double pkjn = sign * pkj;
            // |u × v| equals the sine of the angle between two unit vectors, so iai and aj are the
            // sines that normalize the two plane normals; negating pkj leaves its square
            // unchanged.
            final double iai = Math.sqrt(1.0 - (pij * pij));
            final double aj = Math.sqrt(1.0 - (pkjn * pkjn));

            cross(scratch[0], scratch[1], dihedEnergy);
            cross(scratch[2], scratch[1], temp);

            // Cosine of the angle between the normals u × v and w × v, clamped before acos, so the
            // angle is unsigned in [0, π].
            final double angle = Math.acos(Math.min(1., Math.max(-1.,
                        dot(dihedEnergy, temp) / (iai * aj))));

            if (Opt3D.debug) {
                log.println("bi,bj,bk " + bi + " " + bj + " " + bk + "  " +
                              "TORSION:" + Math.toDegrees(angle));
            }

            return angle;
        }

        public double inversionTerm(int bu, int bv, int bw, int atomType,
                                                             boolean updateForces) {
            // The energy comes back in energyOut, so the caller must read it before another term
            // overwrites it.
            final double[] energy = energyOut;

            scratchIndex = 0;
            final double[] u = scratch[scratchIndex];
            scratchIndex++;
            final double[] v = scratch[scratchIndex];
            scratchIndex++;
            final double[] w = scratch[scratchIndex];

            copy(unitBondVectors[bu], u);
            copy(unitBondVectors[bv], v);
            copy(unitBondVectors[bw], w);

            int a0 = 0;
            int a1 = 0;
            int a2 = 0;
            int a3 = 0;

            // work out correct atom numbers and add orientating vectors
            if (bondAtom1[bu] == bondAtom1[bv]) {
                // The four tests find the atom a1 shared by bonds bu and bv and flip u and v so
                // both point from a1 to their outer atoms a3 and a2.
                scale(u, -1.0, u);
                scale(v, -1.0, v);
                a1 = bondAtom1[bu];
                a2 = bondAtom2[bv];
                a3 = bondAtom2[bu];
            }
            if (bondAtom1[bu] == bondAtom2[bv]) {
                scale(u, -1.0, u);
                a1 = bondAtom1[bu];
                a2 = bondAtom1[bv];
                a3 = bondAtom2[bu];
            }
            if (bondAtom2[bu] == bondAtom1[bv]) {
                scale(v, -1.0, v);
                a1 = bondAtom2[bu];
                a2 = bondAtom2[bv];
                a3 = bondAtom1[bu];
            }
            if (bondAtom2[bu] == bondAtom2[bv]) {
                a1 = bondAtom2[bu];
                a2 = bondAtom1[bv];
                a3 = bondAtom1[bu];
            }

            // w is oriented from a1 to its outer atom a0 the same way: flipped when a1 is
            // bondAtom1 of bw, left as is when a1 is bondAtom2.
            if (bondAtom2[bw] == a1) {
                a0 = bondAtom1[bw];
            }

            if (bondAtom1[bw] == a1) {
                scale(w, -1.0, w);
                a0 = bondAtom2[bw];
            }

            if (Opt3D.debug) {
                log.println("u: " + a1 + " ->" + a3);
                log.println("w: " + a1 + " ->" + a0);
                log.println("v: " + a1 + " ->" + a2);
                log.println("Atom numbers  : "
                              + a3 + ", " + a1 + ", " + a2 + ", " +
                              a0);
                log.println("Bond numbers  : "
                              + bu + " " + bw + " " + bv);
            }

            // check linearity of u and v
            final double pij = dot(u, v);
            // pij is the cosine of the angle between u and v and t1 its sine; when u and v are
            // nearly collinear their plane is undefined and the term is 0.
            final double iai = 1.0 - (pij * pij);
            final double t1 = Math.sqrt(iai);

            if (isZero(t1)) {
                return 0.0;
            }

            scratchIndex++;
            final double[] r = scratch[scratchIndex];
            scratchIndex++;
            final double[] n = scratch[scratchIndex];

            // n is the unit normal of the u–v plane, so pin = w · n is the sine of the angle
            // between w and that plane.
            cross(u, v, r);
            scale(r, 1.0 / t1, n);

            // check linearity of w and n
            final double pin = Math.min(1., Math.max(-1., dot(w, n)));
            // Cosine of that out-of-plane angle; near 0, w stands along the normal and the term
            // returns 0.
            double cosPsi = Math.sqrt(1.0 - (pin * pin));

            if (isZero(cosPsi)) {
                return 0.0;
            }

            // s is the in-plane part of w, normalized, and t0 bisects u and v.
            scratchIndex++;
            final double[] s = scratch[scratchIndex];
            scale(n, -pin, s);
            add(w, s, s);
            unitVector(s, s);

            scratchIndex++;
            final double[] t0 = scratch[scratchIndex];
            add(u, v, t0);
            unitVector(t0, t0);

            // When the in-plane part of w points to the same side as the bisector, cosPsi is
            // negated, giving the two geometries opposite signs.
            if (dot(s, t0) >= 0.0) {
                cosPsi = -cosPsi;
            }

            // Energy and derivative go into energyOut; only type C_31 has the harmonic form around
            // a fixed cosine.
            DreidingEqn.inversion(atomType, cosPsi, pin, energy);

            // Each outer atom gets its derivative, and the central atom gets minus their sum, so
            // the contributions add to zero. The gradient is scaled by a third here, while
            // atomInversionEnergy divides the returned energy by three.
            if (updateForces) {
                scratchIndex++;
                final double[] du = scratch[scratchIndex];
                scratchIndex++;
                final double[] dw = scratch[scratchIndex];

                cross(v, w, du);
                cross(w, u, dw);

                // The reciprocals below take both the out-of-plane cosine and the u–v sine as
                // nonzero, which the two early returns above already checked.
                final double inv_cosphiopt = 1.0 / (cosPsi * t1);
                final double inv_aipii = pin / cosPsi;
                final double inv_aipion = inv_aipii / iai;
                final double lengthU = bondVectors[bu][3];
                final double lengthW = bondVectors[bw][3];
                final double lengthV = bondVectors[bv][3];

                for (int i = 0; i < 3; i++) {
                    double derivW = (inv_cosphiopt * r[i] - inv_aipii * w[i]) / lengthW;
                    double derivU = (inv_cosphiopt * du[i] - inv_aipion * (u[i] - pij * v[i])) / lengthU;
                    double derivV = (inv_cosphiopt * dw[i] - inv_aipion * (v[i] - pij * u[i])) / lengthV;
                    double derivCentre = -(derivU + derivW + derivV);

                    gradient[a0][i] += derivW * energy[1] / 3.0;
                    gradient[a3][i] += derivU * energy[1] / 3.0;
                    gradient[a2][i] += derivV * energy[1] / 3.0;
                    gradient[a1][i] += derivCentre * energy[1] / 3.0;
                }
            }

            if (Opt3D.debug) {
                log.println("Bondangle uv: " +
                    Math.toDegrees(Math.acos(pij)));
                log.println("u: " + u[0] + " " + u[1] + " " + u[2]);
                log.println("v: " + v[0] + " " + v[1] + " " + v[2]);
                log.println("w: " + w[0] + " " + w[1] + " " + w[2]);

                log.println("inv_sin:" + pin + " inv_cos: " + cosPsi);
                log.println("Energy: " + energy[0] + " Derivateive:" +
                    energy[1]);
                log.println("length nuv : " +
                        ((n[0] * n[0]) + (n[1] * n[1]) + (n[2] * n[2])));

                double sign = 1.0;
                if (pin < 0.0) {
                    sign = -1.0;
                }

                double inversionAngle = Math.acos(cosPsi) * sign;

                log.println("<b> The inversion angle: " +
                    Math.toDegrees(inversionAngle) + " </b>");

                log.println("lasttmp: " + scratchIndex + " alltmp:" +
                    scratchCount);
                log.printRule();
            }

            return energy[0];
        }

        /**
         * Sums the harmonic stretch of every bond from the cached lengths. The derivative is along
         * the unit vector from bondAtom2 to bondAtom1, added to bondAtom1 and subtracted from
         * bondAtom2.
         */
        public double bondEnergy(boolean updateForces) {
            double energy = 0.0;
            final double[] res = energyOut;

            if (Opt3D.debug) {
                log.println("Run through bonds:");
            }

            for (int i = 0; i < bondAtom1.length; i++) {
                final int atom1 = bondAtom1[i];
                final int atom2 = bondAtom2[i];
                // Two C_3 atoms with order 2 give k = 700 and rest length 0.77 + 0.77 - 0.01 =
                // 1.53; at length 1.63 the energy is 0.5 * 700 * 0.01 = 3.5 and the derivative 70.
                DreidingEqn.bondStretch(atomTypes[atom1], atomTypes[atom2],
                                                                  bondOrders[i], bondVectors[i][3], res);

                if (Opt3D.debug) {
                    log.println("Bond i:" + i + " atom1: " + atom1 +
                                  " atom2:" + atom2);
                    log.println("Type 1:" +
                                  DreidingParms.typeNames[atomTypes[atom1]]);
                    log.println("Type 2:" +
                                  DreidingParms.typeNames[atomTypes[atom2]]);
                    log.println("order:" + bondOrders[i]);
                    log.println("Bond length: " + bondVectors[i][3]);
                    log.println("Ebond:" + res[0]);
                }

                energy += res[0];

                if (updateForces) {
                    for (int k = 0; k < 3; k++) {
                        gradient[atom1][k] += (unitBondVectors[i][k] *
                            res[1]);

                        gradient[atom2][k] += (unitBondVectors[i][k] *
                            -res[1]);
                    }
                }
            }

            return energy;
        }

        /**
         * Sums the stretch of the bonds of atom i only, finding each bond's cached length through
         * neighbourBonds. It leaves the gradient alone and uses whatever vectors are cached, so
         * atomEnergyTerms refreshes them first.
         */
        public double atomBondEnergy(int i) {
            double energy = 0.0;
            final double[] res = energyOut;

            if (Opt3D.debug) {
                log.println("Run through bonds:");
            }

            int n0 = i;

            for (int nk = 0; nk < neighbours[n0].length; nk++) {
                final int atom1 = n0;
                final int atom2 = neighbours[n0][nk];
                DreidingEqn.bondStretch(atomTypes[n0], atomTypes[atom2],
                                                                  neighbourBondOrders[n0][nk],
                                                                  bondVectors[neighbourBonds[n0][nk]][3], res);

                energy += res[0];

                if (Opt3D.debug) {
                    log.println("Bond i:" + nk + " m: " + atom1 + " n:" +
                                  atom2);
                    log.println("Type 1:" +
                                  DreidingParms.typeNames[atomTypes[atom1]]);
                    log.println("Type 2:" +
                                  DreidingParms.typeNames[atomTypes[atom2]]);
                    log.println("order:" + bondOrders[nk]);
                    log.println("Bond length: " +
                        bondVectors[neighbourBonds[n0][nk]][3]);
                    log.println("Ebond:" + res[0]);
                }
            }

            return energy;
        }


        public double equilibriumBondLength(int atomi, int atomj)
        {
            // Sum of the two bond radii minus BOND_LENGTH_CORRECTION, the same rest length
            // bondStretch uses.
            return DreidingEqn.bondLength(atomTypes[atomi],
                                atomTypes[atomj]);
        }
        
        public boolean isZeroVector(final double[] x) {
            // Tests the Euclidean length against the same ±1e-6 tolerance.
            return isZero(Math.sqrt((x[0] * x[0]) + (x[1] * x[1]) +
                                          (x[2] * x[2])));
        }

        public boolean isZero(double v) {
            boolean near0 = false;

            // Open interval: exactly ±1e-6 does not count as zero.
            if (((0.0 - tolerance) < v) &&
                    ((0.0 + tolerance) > v)) {
                near0 = true;
            }

            return near0;
        }

        /**
         * Energy of the angle between bonds bu and bv at their shared atom a1, with type the
         * central atom's type; its caller passes those bonds and that type. Scratch rows 0 and 1
         * hold copies of the two unit vectors.
         */
        public double angleTerm(int bu, int bv, int type, boolean updateForces) {
            if (Opt3D.debug) {
                log.println("Calculate analitical derivatives for angle");
            }

            scratchIndex = 0;

            double[] u = scratch[scratchIndex];
            scratchIndex++;
            double[] v = scratch[scratchIndex];

            copy(unitBondVectors[bu], u);
            copy(unitBondVectors[bv], v);

            int a0 = 0;
            int a1 = 0;
            int a2 = 0;

            // Whichever end is shared, the flips leave u pointing from a1 to a0 and v from a1 to
            // a2, so dot(u, v) is the cosine of the bond angle.
            if (bondAtom1[bu] == bondAtom2[bv]) {
                scale(u, -1.0, u);

                if (Opt3D.debug) {
                    log.println("U inverted");
                }

                a0 = bondAtom2[bu];
                a1 = bondAtom1[bu];
                a2 = bondAtom1[bv];
            }


            if (bondAtom1[bv] == bondAtom2[bu]) {
                if (Opt3D.debug) {
                    log.println(v[0] + " " + v[1] + " " + v[2]);
                }

                if (Opt3D.debug) {
                    log.println("V inverted");
                }

                scale(v, -1.0, v);

                if (Opt3D.debug) {
                    log.println(v[0] + " " + v[1] + " " + v[2]);
                }

                a0 = bondAtom1[bu];
                a1 = bondAtom2[bu];
                a2 = bondAtom2[bv];
            }

            if (bondAtom2[bv] == bondAtom2[bu]) {
                if (Opt3D.debug) {
                    log.println("No inversion");
                }

                a0 = bondAtom1[bu];
                a1 = bondAtom2[bu];
                a2 = bondAtom1[bv];
            }

            if (bondAtom1[bv] == bondAtom1[bu]) {
                scale(v, -1.0, v);
                scale(u, -1.0, u);

                if (Opt3D.debug) {
                    log.println("U&V inverted");
                }

                a0 = bondAtom2[bu];
                a1 = bondAtom1[bu];
                a2 = bondAtom2[bv];
            }

            if (Opt3D.debug) {
                log.println(" bAtom1[bu] " + bondAtom1[bu] +
                    " bAtom2[bu] " + bondAtom2[bu]);
                log.println(" bAtom1[bv] " + bondAtom1[bv] +
                    " bAtom2[bv] " + bondAtom2[bv]);
                log.println(" bu" + bu + " bv " + bv);
                log.println(" o " + a1 + " m " + a0 + " n " + a2 +
                    " ");
            }

            // Angles at a center whose type has hybridization code 2 and that carry a metal at
            // either end add nothing.
            if ((DreidingParms.hybridization[atomTypes[a1]] == 2) &&
                        (isMetal(a0) || isMetal(a2))) {
                return 0;
            }

            // angle in degrees
            final double angle = Math.acos(Math.max(-1.0, Math.min(1.0, dot(u, v))))
                    / 3.141592653589793 * 180.0;

            if (Opt3D.debug) {
                log.println("<b>bondangle:" + angle +
                    "</b>");
            }

            // angleBend takes the angle in degrees; its result lands in energyOut.
            final double[] energy = energyOut;

            DreidingEqn.angleBend(type, angle, energy);

            // Forces need a unit normal w of the u–v plane. When u and v are parallel, u is
            // crossed with (1, -1, 1) instead, and if u is parallel to that too, with (-1, 1, 1),
            // which it then cannot also be parallel to.
            if (updateForces) {
                scratchIndex++;

                double[] w = scratch[scratchIndex];
                cross(u, v, w);

                if (isZeroVector(w)) {
                    if (Opt3D.debug) {
                        log.println("U,V parallel:");
                    }

                    scratchIndex++;

                    final double[] s = scratch[scratchIndex];
                    s[0] = 1;
                    s[1] = -1;
                    s[2] = 1;
                    cross(u, s, w);

                    if (isZeroVector(w)) {
                        if (Opt3D.debug) {
                            log.println("U [1,-1,1] parallel:");
                        }

                        s[0] = -1;
                        s[1] = 1;
                        s[2] = 1;
                        cross(u, s, w);
                    }
                }

                unitVector(w, w);
                scratchIndex++;

                double[] du = scratch[scratchIndex];
                scratchIndex++;

                double[] dw = scratch[scratchIndex];

                // du = u × w / |bu| and dw = w × v / |bv| are the in-plane directions in which
                // moving a0 or a2 changes the angle, shrunk by the bond lengths.
                cross(u, w, du);
                scale(du, 1.0 / bondVectors[bu][3], du);

                cross(w, v, dw);
                scale(dw, 1.0 / bondVectors[bv][3], dw);


                if (Opt3D.debug) {
                    log.printRule();
                    log.println("length of w:" +
                        ((w[0] * w[0]) + (w[1] * w[1]) + (w[2] * w[2])));
                    log.println("w: " + w[0] + " " + w[1] + " " + w[2]);
                    log.println("u: " + u[0] + " " + u[1] + " " + u[2]);
                    log.println("v: " + v[0] + " " + v[1] + " " + v[2]);
                    log.println("wv:" + dw[0] + " " + dw[1] + " " +
                        dw[2]);
                }

                // The central atom gets minus the sum of the two end-atom terms, so the angle's
                // contributions to the gradient add to zero.
                for (int i = 0; i < 3; i++) {
                    gradient[a0][i] += du[i] * energy[1];
                    gradient[a1][i] -= (du[i] + dw[i]) * energy[1];
                    gradient[a2][i] += dw[i] * energy[1];
                }
            }

            return energy[0];
        }

        /**
         * As called from hydrogenBondEnergy, jVertice is the acceptor, va the donor and nk the
         * hydrogen. dij points from the hydrogen to the acceptor, dji from the hydrogen to the
         * donor, and zzij from the acceptor to the donor, with length the donor–acceptor distance.
         */
        public double hydrogenBondTerm(int jVertice, int va, int nk, boolean updateForces) {
            bondVector(jVertice, nk, pairVectors[0]);

            scratchIndex = 0;
            final double[] dij = scratch[scratchIndex];
            scale(pairVectors[scratchIndex],
                                                             1 / pairVectors[scratchIndex][3], dij);


            scratchIndex++;

            bondVector(va, nk, pairVectors[scratchIndex]);
            final double[] dji = scratch[scratchIndex];
            scale(pairVectors[scratchIndex],
                                                        1 / pairVectors[scratchIndex][3], dji);

            scratchIndex++;

            bondVector(va, jVertice, pairVectors[scratchIndex]);
            final double[] zzij = scratch[scratchIndex];
            final double length = pairVectors[scratchIndex][3];
            scale(pairVectors[scratchIndex], 1 / length, zzij);

            // Cosine of the donor–hydrogen–acceptor angle, clamped for acos in the debug output.
            final double cosa = Math.max(-1.,
                    Math.min(1., dot(dij, dji)));

            // A local three-entry array, because the hydrogen-bond equation writes three outputs
            // and energyOut holds only two.
            final double[] energy = new double[3];
            DreidingEqn.hydrogenBond(length,
                    cosa, energy);

            if (Opt3D.debug) {
                log.printRule();
                log.println("<b>donor-H-acceptor angle:" +
                    Math.toDegrees(Math.acos(cosa)) + "</b>");
                log.println("Energy:" + energy[0]);
                log.println("Energy:" + energy[1]);
                log.println("Energy:" + energy[2]);
                log.println("z:");
                log.printVector(zzij);
            }

            // Distance part: the donor–acceptor derivative lies along zzij, added to the donor and
            // subtracted from the acceptor.
            if (updateForces) {
                for (int k = 0; k < 3; k++) {
                    gradient[va][k] += (zzij[k]) * energy[1];
                    gradient[jVertice][k] += (zzij[k]) * -energy[1];
                }

                if (Opt3D.debug) {
                    for (int i = 0; i < gradient.length; i++) {
                        log.println("D:" + gradient[i][0]);
                        log.println("D:" + gradient[i][1]);
                        log.println("D:" + gradient[i][2]);
                    }
                }

                scratchIndex++;

                // set up projection vectors for the atoms
                // (in space normal to the bondvector )
                final double[] u = scratch[scratchIndex];

                // Angle part uses the same normal construction and fallback vectors as angleTerm,
                // with the hydrogen as the central atom.
                cross(dij, dji, u);

                if (isZeroVector(u)) {
                    if (Opt3D.debug) {
                        log.println("U,V parallel:");
                    }

                    // avoid disaster if u,v are parallel
                    scratchIndex++;

                    final double[] s = scratch[scratchIndex];
                    s[0] = 1;
                    s[1] = -1;
                    s[2] = 1;
                    cross(dij, s, u);

                    if (isZeroVector(u)) {
                        if (Opt3D.debug) {
                            log.println("U [1,-1,1] parallel:");
                        }

                        s[0] = -1;
                        s[1] = 1;
                        s[2] = 1;
                        cross(dij, s, u);
                    }
                }

                unitVector(u, u);
                scratchIndex++;

                final double[] w = scratch[scratchIndex];
                scratchIndex++;

                final double[] v = scratch[scratchIndex];
                cross(dij, u, w);
                scale(w, 1 / pairVectors[0][3], w);
                cross(u, dji, v);
                scale(v, 1 / pairVectors[1][3], v);


                if (Opt3D.debug) {
                    log.println("length of w:" +
                        ((u[0] * u[0]) + (u[1] * u[1]) + (u[2] * u[2])));
                    log.println("w: " + u[0] + " " + u[1] + " " + u[2]);
                    log.println("u: " + dij[0] + " " + dij[1] + " " +
                        dij[2]);
                    log.println("v: " + dji[0] + " " + dji[1] + " " +
                        dji[2]);
                    log.println("wv:" + v[0] + " " + v[1] + " " + v[2]);
                }

                // Angular derivative; the hydrogen takes minus the sum of the two end terms, so
                // the angular contributions add to zero.
                final double h = energy[2];

                // update forces
                for (int i = 0; i < 3; i++) {
                    gradient[jVertice][i] += w[i] * h;
                    gradient[nk][i] -= (w[i] + v[i]) * h;
                    gradient[va][i] += v[i] * h;
                }

                if (Opt3D.debug) {
                    for (int i = 0; i < gradient.length; i++) {
                        log.println("D:" + gradient[i][0]);
                        log.println("D:" + gradient[i][1]);
                        log.println("D:" + gradient[i][2]);
                    }

                    log.printRule();
                }
            }

            return energy[0];
        }

        /**
         * Visits every atom as a center and every unordered pair of its bonds once, passing the
         * center's type to angleTerm.
         */
        public double angleEnergy(boolean updateForces) {
            double energy = 0.0;
            final double[] res = energyOut;

            int n0 = 0;

            if (Opt3D.debug) {
                log.println("Run through angles:");
            }

            for (int vertice = 0; vertice < this.atomicNumbers.length;
                    vertice++) {
                int type = atomTypes[vertice];
                n0 = vertice;

                for (int nj = 0; nj < neighbours[vertice].length; nj++) {
                    int n1 = neighbours[vertice][nj];
                    int bu = neighbourBonds[vertice][nj];

                    for (int nk = nj + 1;
                            nk < neighbours[vertice].length; nk++) {
                        int n2 = neighbours[vertice][nk];
                        int bv = neighbourBonds[vertice][nk];

                        if (Opt3D.debug) {
                            log.println("Bond1: " + bu + " " +
                                bondAtom1[bu] + " " + bondAtom2[bu]);
                            log.println("Bond2: " + bv + " " +
                                bondAtom1[bv] + " " + bondAtom2[bv]);
                            log.println("Angle " + n0 +
                                " " + DreidingParms.typeNames[atomTypes[n0]] +
                                " " + n1 + " " +
                                DreidingParms.typeNames[atomTypes[n1]] + " " +
                                n2 + " " +
                                DreidingParms.typeNames[atomTypes[n2]]);
                        }

                        energy += angleTerm(bu, bv, type, updateForces);

                        if (Opt3D.debug) {
                            log.printRule();
                        }
                    }
                }
            }

            return energy;
        }

        /**
         * Angle energy around atom i without forces: first the angles centered on i, then for each
         * neighbour n the angles at n between bond n–i and each other bond of n, which are the
         * angles that move when i moves.
         */
        public double atomAngleEnergy(int i) {
            double energy = 0.0;
            final double[] res = energyOut;

            int n = 0;
            int Kk = 0;

            int nn = neighbours[i].length;

            if (nn > 1) {
                for (int kk = 0; kk < nn - 1; kk++) {
                    n = neighbourBonds[i][kk];

                    boolean bd = false;

                    if (bondAtom1[n] == i) {
                        bd = true;
                    }

                    for (Kk = kk + 1; Kk < nn; Kk++) {
                        int k = neighbourBonds[i][Kk];
                        boolean bf = false;

                        if (bondAtom1[k] == i) {
                            bf = true;
                        }

                        energy += angleTerm(n, k, atomTypes[i],
                                false);

                    }
                }
            }

            // For neighbour n, n0 becomes the bond n–i and neig holds n's other bonds; the loop
            // below skips the slot whose neighbour is i.
            for (int kk = 0; kk < nn; kk++) {
                n = neighbours[i][kk];

                int nnn = neighbours[n].length;

                int[] neig = new int[nnn];
                int n0 = 0;
                boolean[] forward = new boolean[nnn];

                if (nnn > 1) {
                    for (Kk = 0; Kk < nnn; Kk++) {
                        int k = neighbours[n][Kk];

                        if (k != i) {
                            neig[Kk] = neighbourBonds[n][Kk];

                            if (bondAtom1[neig[Kk]] == n) {
                                forward[Kk] = true;
                            } else {
                                forward[Kk] = false;
                            }
                        }

                        if (k == i) {
                            n0 = neighbourBonds[n][Kk];
                        }
                    }

                    for (int m = 0; m < nnn; m++) {
                        if (neighbours[n][m] != i) {
                            energy += angleTerm(n0, neig[m], atomTypes[n],
                                    false);
                        }
                    }
                }
            }

            return energy;
        }


        /**
         * Treats every bond as the central bond of its dihedrals, with that bond's order selecting
         * the torsion parameters.
         */
        public double dihedralEnergy(boolean updateForces) {
            double energy = 0.0;
            final double[] res = energyOut;

            if (Opt3D.debug) {
                log.println("Run through dihedrals (ENERGY) :");
            }

            for (int n = 0; n < bondAtom1.length; n++) {
                if (Opt3D.debug) {
                    log.println("F O R   B O N D :" + n);
                }

                energy += bondDihedralEnergy(n, bondOrders[n], updateForces);
            }

            return energy;
        }

        /**
         * Sums every dihedral about bond nj, pairing each other bond of n1 with each other bond of
         * n2. Ends with fewer than two neighbours have no dihedral.
         */
        public double bondDihedralEnergy(int nj, int torsParam, boolean updateForces) {
            double energy = 0.0;

            final double[] res = energyOut;

            int n1 = bondAtom2[nj];
            int n2 = bondAtom1[nj];

            int neighbi = neighbours[n1].length;
            int neighbj = neighbours[n2].length;

            if ((neighbi > 1) && (neighbj > 1)) {
                // Number of dihedrals about this bond, which divides each barrier: two atoms with
                // four neighbours each give 9 dihedrals, each at one ninth of the barrier.
                int TorsScale = (neighbi - 1) * (neighbj - 1);

                for (int ni = 0; ni < neighbi; ni++) {
                    if (neighbours[n1][ni] == n2) continue;

                    int n0 = neighbourBonds[n1][ni];

                    for (int nk = 0; nk < neighbj; nk++) {
                        if (neighbours[n2][nk] == n1) continue;

                        int k3n = neighbourBonds[n2][nk];
                        // res is the shared energyOut, passed as dihedralTerm's output array and
                        // then overwritten with the returned energy.
                        res[0] = dihedralTerm(n0, nj, k3n, torsParam, TorsScale,
                                res, updateForces);

                        energy += res[0];
                    }
                }
            }

            return energy;
        }

        /**
         * Dihedral across bu, bv and bw with bv central. After the flips u points from a1 to a0, v
         * from a1 to a2 and w from a2 to a3.
         */
        public double dihedralTerm(int bu, int bv, int bw, int order, int scale, double[] energy,
                 boolean updateForces)
        {
            int a0 = 0; // end atom of u
            int a3 = 0; // end atom of w
            int a1 = 0; // central atom next to u
            int a2 = 0; // central atom next to w

            scratchIndex = 0;
            final double[] u = scratch[scratchIndex];
            scratchIndex++;
            final double[] v = scratch[scratchIndex];
            scratchIndex++;
            final double[] w = scratch[scratchIndex];

            copy(unitBondVectors[bu], u);
            copy(unitBondVectors[bv], v);
            copy(unitBondVectors[bw], w);

            /* work out correct atom numbers and add orientating vectors	*/
            if (bondAtom1[bv] == bondAtom2[bw])
            {
                // The four tests find which end of bv is shared with bw, naming it a2 and bv's
                // other end a1, and flip v or w as needed.
                a2 = bondAtom2[bw];
                a3 = bondAtom1[bw];
                a1 = bondAtom2[bv];
                if (Opt3D.debug) log.println("No inversion on v and w");
            }

            if (bondAtom1[bv] == bondAtom1[bw])
            {
                a2 = bondAtom1[bw];
                a3 = bondAtom2[bw];
                scale(w, -1.0, w);
                a1 = bondAtom2[bv];
                if (Opt3D.debug) log.println("v has to be inverted");
            }

            if (bondAtom2[bv] == bondAtom1[bw])
            {
                a2 = bondAtom2[bv];
                a3 = bondAtom2[bw];
                a1 = bondAtom1[bv];
                scale(w, -1.0, w);
                scale(v, -1.0, v);
                if (Opt3D.debug) log.println("v and  w has to be inverted");
            }

            if (bondAtom2[bv] == bondAtom2[bw])
            {
                a2 = bondAtom2[bw];
                a3 = bondAtom1[bw];
                scale(v, -1.0, v);
                a1 = bondAtom1[bv];
                if (Opt3D.debug) log.println("w has to be inverted");
            }

            // u is flipped when a1 is bondAtom1 of bu, so it always leaves a1.
            if (bondAtom2[bu] == a1)
            {
                a0 = bondAtom1[bu];
                if (Opt3D.debug) log.println("No inversion on u");
            }

            if (bondAtom1[bu] == a1)
            {
                a0 = bondAtom2[bu];
                if (Opt3D.debug) log.println("u has to be inverted");
                scale(u, -1.0, u);
            }

            if (Opt3D.debug) {
                log.println("u: " + bondAtom1[bu] + " " + bondAtom2[bu]);
                log.println("w: " + bondAtom1[bv] + " " + bondAtom2[bv]);
                log.println("v: " + bondAtom1[bw] + " " + bondAtom2[bw]);
            }

            // Dihedrals touching a metal at any of the four positions add nothing and return
            // before the energy array is written.
            if (!isMetal(a0) && !isMetal(a3) && !isMetal(a1) && !isMetal(a2)) {
                // dihedral is angle between two planes
                // plane 1 is u and v
                // plane 2 is v and w

                scratchIndex++;
                double[] r = scratch[scratchIndex];
                scratchIndex++;
                double[] t = scratch[scratchIndex];

                // r and t are normals of the planes a0–a1–a2 and a1–a2–a3.
                cross(u, v, r);
                cross(w, v, t);

                // dotuv is the cosine of the angle at a1, and -(w · v) the cosine of the angle at
                // a2, since the vector from a2 to a1 is -v.
                double dotuv = Math.max(-1.0, Math.min(1.0, dot(u, v)));
                double dotwv = Math.max(-1.0, Math.min(1.0, -1.0 * dot(w, v)));

                double sinUVsq = 1.0 - (dotuv * dotuv);
                double sinWVsq = 1.0 - (dotwv * dotwv);
                double sinUV = Math.sqrt(sinUVsq);
                double sinWV = Math.sqrt(sinWVsq);

                // A collinear bond angle leaves its plane undefined, so the term is zero.
                if (isZero(sinUV)) {
                    energy[0] = 0;
                    energy[1] = 0;

                    return 0;
                }

                if (isZero(sinWV)) {
                    energy[0] = 0;
                    energy[1] = 0;

                    return 0;
                }

                // cosine of the dihedral angle between the two planes
                double cosPhi = Math.min(1., Math.max(-1., dot(r, t) / (sinUV * sinWV)));

                // The sign of u · t decides whether phi is taken as positive or negative, turning
                // the unsigned angle into a signed one.
                double sinPhi_v = Math.min(1., Math.max(-1., dot(u, t) / sinWV));
                double unused = 0.0;
                double d;
                if (sinPhi_v <= 0.0) {
                    d = -1.0;
                } else {
                    d = 1.0;
                }

                double phi = Math.acos(cosPhi) * d;

                // The last argument is the dihedral count from bondDihedralEnergy, which divides
                // the barrier.
                DreidingEqn.torsion(atomTypes[a0], atomTypes[a1], atomTypes[a2], atomTypes[a3],
                        order, phi, scale, energy);

                if (updateForces)
                {
                    double BondLengthu = bondVectors[bu][3];
                    double BondLengthv = bondVectors[bv][3];
                    double BondLengthw = bondVectors[bw][3];
                    double uvw = 0.0;
                    double wvu = 0.0;
                    double vvw = 0.0;

                    for (int i = 0; i < 3; i++)
                    {
                        // End atoms a0 and a3 move along their plane normals; the middle atoms a1
                        // and a2 take the balancing parts, so the four contributions add to zero.
                        double derivU = r[i] / BondLengthu / sinUVsq * energy[1];
                        double derivW = t[i] / BondLengthw / sinWVsq * energy[1];
                        double derivCentre = (r[i] * dotuv / (BondLengthv * sinUVsq)
                                + t[i] * dotwv / (BondLengthv * sinWVsq)) * energy[1];

                        gradient[a0][i] = gradient[a0][i] + derivU;
                        gradient[a3][i] = gradient[a3][i] - derivW;
                        gradient[a1][i] = gradient[a1][i] - derivU + derivCentre;
                        gradient[a2][i] = gradient[a2][i] + derivW - derivCentre;
                    }

                    if (Opt3D.debug)
                    {
                        log.println("Atom numbers  : " + a0 + ", " + a1 + ", " + a2 + ", " + a3);
                        log.println("Bond numbers  : " + bu + " " + bv + " " + bw);
                        log.println("Dihedral angle:" + Math.toDegrees(phi));
                        log.println("Sign          :" + d);
                        log.println("Energy        :" + energy[0]);
                        log.println("dE/d(dihed)   :" + energy[1]);
                        log.println("Three bond lengths:" + BondLengthu + " " + BondLengthv + " " + BondLengthw);
                        log.println("Two bond angles:" + Math.toDegrees(Math.acos(dotuv)) + "  " + Math.toDegrees(Math.acos(dotwv)));
                        log.printRule();
                    }
                }

                return energy[0];
            }

            return 0.0;
        }

        /**
         * Dihedral energy without forces for all dihedrals that move with atom nj: first those
         * whose central bond contains nj, then those whose central bond starts at a neighbour of
         * nj, where nj is an end atom.
         */
        public double atomDihedralEnergy(int nj) {
            double energy = 0.0;

            final double[] res = energyOut;

            int ni = nj;
            int ne = neighbours[ni].length;
            boolean updateForces = false;

            int n1 = 0;
            int position = 0;

            if (ne > 1) {
                for (int nk = 0; nk < ne; nk++) {
                    n1 = neighbours[ni][nk];
                    // The stored bond order in that slot is passed on as the torsion order.
                    position = neighbourBondOrders[ni][nk];

                    int k3n = neighbourBonds[ni][nk];
                    energy += bondDihedralEnergy(k3n,
                                                              position, updateForces);
                }

                if (Opt3D.debug) {
                    log.println("Partial dihedral energy if the atom is in the middle:" +
                        energy);
                }
            }

            int neighi = 0;
            int[] neigh = neighbours[ni];

            for (neighi = 0; neighi < neigh.length; neighi++) {
                n1 = neighbours[nj][neighi];

                int nj1 = neighbours[n1].length;

                if (Opt3D.debug) {
                    log.println("nj at the terminal:" + nj1);
                }

                if (nj1 > 1) {
                    // The bond back to nj is skipped, since the first loop already counted it as a
                    // central bond.
                    for (int nk = 0; nk < nj1; nk++) {
                        if (neighbours[n1][nk] == nj) {
                            continue;
                        }

                        position = neighbourBondOrders[n1][nk];

                        int k3n = neighbourBonds[n1][nk];
                        energy += bondDihedralEnergy(k3n,
                                position, updateForces);

                        if (Opt3D.debug) {
                            log.println("Partial dihedral energy if the atom is at the terminal:" +
                                energy);
                        }
                    }
                }
            }

            return energy;
        }


        /**
         * Expects exactly three bonds at atom nj and averages the three cyclic orderings, each
         * time taking a different bond as w: (b0, b1, b2), (b1, b2, b0), (b2, b0, b1).
         */
        public double atomInversionEnergy(int nj, boolean updateForces)
        {
            double unused = 0.0;
            double energy = 0.0;

            for (int neighi = 0; neighi < 3; neighi++)
            {
                energy += inversionTerm(
                        neighbourBonds[nj][(neighi) % 3], neighbourBonds[nj][(neighi + 1) % 3],
                        neighbourBonds[nj][(neighi + 2) % 3],
                        atomTypes[nj], updateForces) / 3.0;
            }
            return energy;
        }


        /**
         * Only atoms with exactly three neighbours get inversion terms, and types N_3 and P_3 are
         * left out.
         */
        public double inversionEnergy(boolean updateForces) {
            double energy = 0.0;

            for (int atom = 0; atom < this.atomicNumbers.length; atom++) {
                if (neighbours[atom].length == 3) {
                    if ((atomTypes[atom] != DreidingParms.TYPE_N_3) &&
                            (atomTypes[atom] != DreidingParms.TYPE_P_3)) {
                        energy = atomInversionEnergy(atom, updateForces) + energy;
                    }
                }
            }

            return energy;
        }


        /**
         * Inversion terms that move with atom ni: its own, if it qualifies, plus those of each
         * three-neighbour neighbour under the same type rule.
         */
        public double localInversionEnergy(int ni) {
            double energy = 0.0;
            boolean updateForces = false;

            int ne = 0;
            int nj = ni;
            int neighi = 0;
            int[] neigh = neighbours[ni];

            ne = neigh.length;

            if (ne == 3) {
                if ((atomTypes[nj] != DreidingParms.TYPE_N_3) &&
                        (atomTypes[nj] != DreidingParms.TYPE_P_3)) {
                    energy = atomInversionEnergy(nj, updateForces) + energy;
                }
            }


            for (neighi = 0; neighi < ne; neighi++) {
                nj = neigh[neighi];

                if (neighbours[nj].length == 3) {
                    if ((atomTypes[nj] != DreidingParms.TYPE_N_3) &&
                            (atomTypes[nj] != DreidingParms.TYPE_P_3)) {

                        energy = atomInversionEnergy(nj, updateForces) + energy;
                    }
                }
            }

            return energy;
        }


        /**
         * A pair is excluded from van der Waals when it is one atom, a bonded pair, or a pair
         * sharing a neighbour whose type is not TYPE_DEFAULT.
         */
        public boolean isExcluded(int a, int b) {
            if (a == b) return true;

            int[] i1 = neighbours[a];
            int[] j1 = neighbours[b];

            for (int i = 0; i < i1.length; i++)                // 1-2 bonding? exclude from vdW
                if (i1[i] == b) return true;

            for (int i = 0; i < i1.length; i++)                // 1-3 bonding? exclude from vdW
                for (int j = 0; j < j1.length; j++)
                {
                    if (i1[i] == j1[j])
                    {
                        int tmp = i1[i];

                        if (atomTypes[tmp] != DreidingParms.TYPE_DEFAULT) return true;
                    }
                }

            return false;
        }

        // Van der Waals
        public double vdwEnergy(boolean computeForces) {
            // Lennard-Jones energy over every pair i < j that isExcluded lets through, which grows
            // with the square of the atom count.
            double value = 0.0;
            double[] res = energyOut;

            if (Opt3D.debug) {
                log.println("Run through vdW:");
            }

            for (int i = 0; i < mol.getAtomicNumbers().length - 1; i++) {
                for (int j = i + 1; j < this.atomicNumbers.length; j++) {
                    //Exclude pairs that are bonded together (1,2 and 1,3 bonds)
                    if (isExcluded(i, j)) {
                        continue;
                    }

                    bondVector(i, j, pairVectors[0]);

                    final double magnitude = pairVectors[0][3];
                    final double[] x0 = scratch[0];
                    // x0 is the unit vector from atom j to atom i, so a positive radial derivative
                    // is added to i and subtracted from j.
                    scale(pairVectors[0], 1 / magnitude, x0);

                    final double[] curRes = res;

                    DreidingEqn.vanDerWaals(atomTypes[i], atomTypes[j], magnitude,
                            curRes);

                    value = value + curRes[0];

                    if (computeForces) {
                        for (int k = 0; k < 3; k++) {
                            gradient[i][k] += (x0[k]) * (curRes[1]);
                            gradient[j][k] += (x0[k]) * -(curRes[1]);
                        }
                    }

                    if (Opt3D.debug) {
                        log.println("vdW for: " + i + " " + j + " Bond R: " +
                            magnitude + " E: " + curRes[0]);
                    }
                }
            }

            return value;
        }

        /**
         * Van der Waals energy between atom ni and every other non-excluded atom, without forces;
         * isExcluded already drops ni paired with itself.
         */
        public double atomVdwEnergy(int ni) {
            double value = 0.0;
            final double[] res = energyOut;

            if (Opt3D.debug) {
                log.println("Run through vdW:");
            }

            for (int nk = 0; nk < mol.getAtomicNumbers().length; nk++) {
                //Exclude pairs that are bonded together (1,2 and 1,3 bonds)
                if (isExcluded(ni, nk)) {
                    continue;
                }

                bondVector(ni, nk, pairVectors[0]);

                final double magnitude = pairVectors[0][3];

                if (Opt3D.debug) {
                    log.println("vdW for:" + ni + " " + nk + " " + magnitude);
                }

                DreidingEqn.vanDerWaals(atomTypes[ni], atomTypes[nk], magnitude, res);

                value = value + res[0];
            }

            return value;
        }

        // hydrogen bond acceptor elements: N, O, F, S, Cl
        public boolean isAcceptor(int atom)
        {
            // Acceptors are nitrogen, oxygen, fluorine, chlorine and sulfur by atomic number.
            if ((atomicNumbers[atom] == 7) ||
                    (atomicNumbers[atom] == 8) ||
                    (atomicNumbers[atom] == 9) ||
                    (atomicNumbers[atom] == 17) ||
                    (atomicNumbers[atom] == 16)) {
                return true;
            }

            return false;
        }

        /**
         * Each hydrogen of type H_HB is paired with every acceptor other than its donor. atomType
         * gives H_HB only when an acceptor-element neighbour is present, so neighbours[atom][0]
         * exists.
         */
        public double hydrogenBondEnergy(boolean updateForces) {
            double energy = 0;

            int nHbond = DreidingParms.TYPE_H_HB;

            for (int atom = 0; atom < this.atomicNumbers.length; atom++) {
                if (atomTypes[atom] == nHbond) {
                    int n1 = neighbours[atom][0];

                    for (int n2 = 0; n2 < this.atomicNumbers.length;
                            n2++) {
                        if (!isAcceptor(n2) || (n2 == n1))
                            continue;

                        int n3 = n2;

                        if (Opt3D.debug) {
                            log.println("Donor (allmol): " +
                                DreidingParms.typeNames[atomTypes[n1]] +
                                " Acceptor(allmol): " + DreidingParms.typeNames[atomTypes[n3]]);
                        }

                        energy += hydrogenBondTerm(n3, n1, atom, updateForces);
                    }
                }
            }

            return energy;
        }


        /**
         * Hydrogen-bond energy that moves with atom ne, without forces. It covers ne as the
         * hydrogen, as an acceptor, and as a donor whose H_HB neighbour points at other acceptors.
         * Angles come from angleCosine, which reads coordinates directly.
         */
        public double atomHydrogenBondEnergy(int ne) {
            int nj = ne;
            double energy = 0;
            double[] res = new double[3];

            int nHbond = DreidingParms.TYPE_H_HB;

            if (atomTypes[nj] == nHbond) {
                /* as Hydrogen in the hbond */
                int n0 = neighbours[nj][0];

                // As the hydrogen: distance from donor n0 to acceptor n2 and the cosine of the
                // angle at the hydrogen.
                for (int n2 = 0; n2 < this.atomicNumbers.length; n2++) {
                    if (!isAcceptor(n2) || (n2 == n0))
                        continue;

                    bondVector(n0, n2, pairVectors[0]);

                    final double nk1 = pairVectors[0][3];
                    final double nj1 = angleCosine(n0, nj, n2);

                    DreidingEqn.hydrogenBond(nk1, nj1, res);
                    energy += res[0];

                    if (Opt3D.debug) {
                        log.println("This atom is the Hydrogen in the hbond");
                        log.println("Angle: " + Math.toDegrees(Math.acos(nj1)));
                        log.println("E: " + res[0]);
                        log.println("Donor: " + DreidingParms.typeNames[atomTypes[n0]] +
                            " Acceptor: " + DreidingParms.typeNames[atomTypes[n2]]);
                    }
                }
            }

            if (isAcceptor(nj)) {
                /* Acceptor */
                for (int n3 = 0; n3 < this.atomicNumbers.length; n3++) {
                    // As an acceptor: each H_HB hydrogen whose donor is not ne itself.
                    if (atomTypes[n3] != nHbond) {
                        continue;
                    }

                    /* only hydrogens */
                    int n0 = neighbours[n3][0];

                    if (n0 == nj) {
                        continue;
                    }

                    bondVector(n0, nj, pairVectors[0]);

                    final double nk1 = pairVectors[0][3];
                    final double nj1 = angleCosine(n0, n3, nj);

                    DreidingEqn.hydrogenBond(nk1, nj1, res);
                    energy += res[0];

                    if (Opt3D.debug) {
                        log.println("This atom is the acceptor in the hbond");
                        log.println("Angle: " +
                            Math.toDegrees(Math.acos(nj1)));
                        log.println("E: " + res[0]);
                        log.println("Donor: " + DreidingParms.typeNames[atomTypes[n0]] +
                            " Acceptor: " + DreidingParms.typeNames[atomTypes[nj]]);
                    }
                }
            }

            for (int n0 = 0;
                    n0 < neighbours[nj].length; n0++) {
                if (atomTypes[neighbours[nj][n0]] != nHbond) {
                    continue;
                }

                /* as donor */
                int nbonded = neighbours[nj][n0];

                // As a donor: every acceptor except ne, using the angle at the bonded hydrogen.
                for (int n2 = 0; n2 < this.atomicNumbers.length; n2++) {
                    if (isAcceptor(n2) && (n2 != nj)) {
                        int n3 = n2;
                        bondVector(nj, n3, pairVectors[0]);

                        final double nk1 = pairVectors[0][3];
                        final double nj1 = angleCosine(nj, nbonded, n3);
                        DreidingEqn.hydrogenBond(nk1, nj1, res);
                        energy += res[0];

                        if (Opt3D.debug) {
                            log.println("This atom is the donor in the hbond");
                            log.println("Angle: " +
                                Math.toDegrees(Math.acos(nj1)));
                            log.println("E: " + res[0]);
                            log.println("Donor: " +
                                DreidingParms.typeNames[atomTypes[nj]] + " Acceptor: " +
                                DreidingParms.typeNames[atomTypes[n3]]);
                        }
                    }
                }
            }

            return energy;
        }

        /**
         * Sum of the six terms from atomEnergyTerms for one atom, used for finite differences.
         */
        public double atomEnergy(int mi) {
            double[] energies = atomEnergyTerms(
                    mi);
            double energy = 0.0;

            for (int i = 0; i < energies.length; i++) {
                energy += energies[i];
            }

            if (Opt3D.debug) {
                log.println("Dreiding energy for atom: " + mi + " " + energy);
            }
            return energy;
        }



        /**
         * Local energy that moves with atom mi. Only bonds touching mi change when mi moves, so
         * just their cached vectors are saved, recomputed from current coordinates, and restored
         * at the end so the caches again match the last full energyTerms pass.
         */
        public double[] atomEnergyTerms(int mi) {
            int nj = mi;
            double[][] savedVectors = new double[neighbours[nj].length][4];
            double[][] savedUnitVectors = new double[neighbours[nj].length][3];

            for (int notherneigh = 0; notherneigh < savedVectors.length;
                    notherneigh++) {
                int nothernb = neighbourBonds[nj][notherneigh];

                for (int p = 0; p < 4; p++) {
                    savedVectors[notherneigh][p] = bondVectors[nothernb][p];
                }

                for (int p = 0; p < 3; p++) {
                    savedUnitVectors[notherneigh][p] = unitBondVectors[nothernb][p];
                }

            }

            if (Opt3D.debug) {
                log.beginSection("Calculating bond vectors");
            }

            for (int notherneigh = 0; notherneigh < neighbours[nj].length;
                    notherneigh++) {
                int nothernb = neighbourBonds[nj][notherneigh];
                bondVector(bondAtom1[nothernb], bondAtom2[nothernb],
                                                                  bondVectors[nothernb]);

                // A zero-length bond divides by zero here and leaves NaN in the unit vector.
                for (int p = 0; p < 3; p++) {
                    unitBondVectors[nothernb][p] = bondVectors[nothernb][p] /
                        bondVectors[nothernb][3];
                }
                if (Opt3D.debug) {
                    log.println("Precalculated bondvector cooordinates and length for atoms " + bondAtom1[nothernb] + " " + bondAtom2[nothernb]);
                    log.printVector(bondVectors[nothernb]);
                }
            }

            if (Opt3D.debug) log.endSection();

            if (Opt3D.debug) log.println(" Single atomic Energy calculation from:");
            // Same order as energyTerms: bond, angle, dihedral, inversion, van der Waals, hydrogen
            // bond.
            double[] resultursink = new double[6];

            if (Opt3D.debug) log.beginSection("Bond");
            double nn = atomBondEnergy(nj);
            resultursink[0] = nn;
            if (Opt3D.debug) {
                log.endSection();
                log.println("dE = " + nn);
            }


            if (Opt3D.debug) log.beginSection("Angle");
            double nj1 = atomAngleEnergy(nj);
            resultursink[1] = nj1;
            if (Opt3D.debug) {
                log.endSection();
                log.println("dE = " + nj1);
            }


            if (Opt3D.debug) {
                log.beginSection("Dihedral for atom " + nj);
            }

            double ee2_1 = atomDihedralEnergy(nj);
            resultursink[2] = ee2_1;

            if (Opt3D.debug) {
                log.endSection();
                log.println("dE = " + ee2_1);
            }

            if (Opt3D.debug) {
                log.beginSection("Inversion");
            }

            double ne1 = localInversionEnergy(nj);
            resultursink[3] = ne1;

            if (Opt3D.debug) {
                log.endSection();
                log.println("dE = " + ne1);
            }


            if (Opt3D.debug) log.beginSection("VdW");
            double nj1_2 = atomVdwEnergy(nj);
            resultursink[4] = nj1_2;
            if (Opt3D.debug) {
                log.endSection();
                log.println("dE = " + nj1_2);
            }

            if (Opt3D.debug) log.beginSection("HBond_numerical");
            double ne1_2 = atomHydrogenBondEnergy(nj);
            resultursink[5] = ne1_2;
            if (Opt3D.debug) {
                log.endSection();
                log.println("dE = " + ne1_2);
            }


            // restore the saved bond vectors
            for (int notherneigh = 0; notherneigh < savedVectors.length;
                    notherneigh++) {
                // Putting the saved vectors back matters when the caller probes a moved position
                // and then returns the atom, as MMOptimization.numericGradient does.
                int nothernb = neighbourBonds[nj][notherneigh];

                for (int p = 0; p < 4; p++) {
                    bondVectors[nothernb][p] = savedVectors[notherneigh][p];
                }

                for (int p = 0; p < 3; p++) {
                    unitBondVectors[nothernb][p] =
                        savedUnitVectors[notherneigh][p];
                }
            }

            return resultursink;
        }

        public double energy() {
            // Energy alone: the gradient array is neither cleared nor added to.
            return totalEnergy(false);
        }


        public double totalEnergy(boolean computeForces) {
            double energy = 0.0;
            final double[] energies = energyTerms(computeForces);

            for (int i = 0; i < energies.length; i++) {
                energy += energies[i];
            }

            if (Opt3D.debug) {
                log.println("Dreiding energy: " + energy);
            }

            return energy;
        }



        /**
         * Bond vectors must be refreshed first, because every term reads the cached vectors and
         * lengths rather than raw coordinates.
         */
        public double[] energyTerms(boolean computeForces) {
            if (Opt3D.debug) {
                log.beginSection("Calculating bond vectors");
            }

            for (int bondi = 0; bondi < bondAtom1.length; bondi++) {
                bondVector(bondAtom1[bondi], bondAtom2[bondi],
                                                                  bondVectors[bondi]);

                for (int p = 0; p < 3; p++) {
                    unitBondVectors[bondi][p] = bondVectors[bondi][p] /
                        bondVectors[bondi][3];
                }

                if (Opt3D.debug) {
                    log.println("Precalculated bondvector cooordinates and length for atoms " + bondAtom1[bondi] + " " + bondAtom2[bondi]);
                    log.printVector(bondVectors[bondi]);
                    log.printVector(unitBondVectors[bondi]);
                    log.println("bond1,2: " + bondAtom1[bondi] + bondAtom2[bondi]);
                    log.printRule();
                }
            }


            if (computeForces) {
                // clear existing forces
                double[][] forces = mol.getForces();

                // Clears the molecule's force array and this object's gradient only when forces
                // are requested, since each term adds into gradient.
                for (int i = 0; i < forces.length; i++) {
                    for (int j = 0; j < forces[i].length; j++) {
                        forces[i][j] = 0;
                    }
                }

                for (int i = 0; i < gradient.length; i++) {
                    for (int j = 0; j < gradient[i].length; j++) {
                        gradient[i][j] = 0;
                    }
                }
            }

            if (Opt3D.debug) {
                log.println(" Total molecular Energy calculation from:");
            }

            // Terms run in a fixed order and are returned separately so callers can inspect or sum
            // them.
            double[] energies = new double[6];
            if (Opt3D.debug) log.beginSection("Bond");
            double nn1 = bondEnergy(computeForces);
            energies[0] = nn1;
            if (Opt3D.debug) {
                log.endSection();
                log.println("dE = " + nn1);
            }


            if (Opt3D.debug) log.beginSection("Angle");
            double nj1 = angleEnergy(computeForces);
            energies[1] = nj1;
            if (Opt3D.debug) {
                log.endSection();
                log.println("dE = " + nj1);
            }


            if (Opt3D.debug) log.beginSection("Dihedral for all atoms");
            double ne1 = dihedralEnergy(computeForces);
            energies[2] = ne1;
            if (Opt3D.debug) {
                log.endSection();
                log.println("dE = " + ne1);
            }


            if (Opt3D.debug) log.beginSection("Inversion");
            double ne1_2 = inversionEnergy(computeForces);
            energies[3] = ne1_2;
            if (Opt3D.debug) {
                log.endSection();
                log.println("dE = " + ne1_2);
            }

            if (Opt3D.debug) log.beginSection("VdW");
            double nj1_2 = vdwEnergy(computeForces);
            energies[4] = nj1_2;
            if (Opt3D.debug) {
                log.endSection();
                log.println("dE = " + nj1_2);
            }

            if (Opt3D.debug) log.beginSection("HBond");
            double ne1_21 = hydrogenBondEnergy(computeForces);
            energies[5] = ne1_21;
            if (Opt3D.debug) {
                log.endSection();
                log.println("dE = " + ne1_21);
            }


            if (Opt3D.debug) {
                log.beginSection("Actual analitical derivatives");

                for (int i = 0; i < gradient.length; i++) {
                    for (int j = 0; j < gradient[i].length; j++) {
                        log.println("" + gradient[i][j]);
                    }
                }

                log.endSection();
            }

            if (Opt3D.debug) {
                log.beginSection("Allbonds");

                for (int i = 0; i < bondAtom1.length; i++) {
                    log.printVector(bondVectors[i]);
                    log.printVector(unitBondVectors[i]);
                }

                log.endSection();
            }

            if (Opt3D.debug) {
                log.endSection();
            }

            return energies;
        }

    }

    /**
     * Source of topology and coordinate buffers for Dreiding. Bond b joins getBondAtom1()[b] and
     * getBondAtom2()[b], and each row of getNeighbourBonds and getNeighbourBondOrders lines up
     * slot by slot with the same row of getNeighbours.
     */
    public interface MolCT {
        int[] getTmpAtoms();

        double[][] getTmpCoords();

        double[] getAtomCoords();

        double[][] getForces();

        void loadTmpCoords(int count);

        void loadAtom(int atom);

        void storeAtom(int atom);

        void reset();

        int[] getAtomicNumbers();

        int[] getBondOrders();

        int[] getBondAtom1();

        int[] getBondAtom2();

        int[][] getNeighbours();

        int[][] getNeighbourBondOrders();

        int[][] getNeighbourBonds();

        int getBond(int atom1, int atom2);
    }

    /**
     * Exposes the Dreiding energy to the generic optimizer. coordinateVector holds dimension
     * entries per atom, and applyCoordinates copies them into the molecule. Both getInitialValues
     * and getGradient must run before evaluation, because they allocate the coordinate and
     * gradient vectors.
     */
    public static class MMOptimization implements Optimization.FunctionOptimization {
        Clean3D.debugPrintout printout = null;
        MolCT mol = null;
        double[] atomCoords = null;
        public Dreiding dreiding = null;
        int atomCount = 0;
        int dimension = 0;
        double[] coordinateVector;
        double[] gradientVector;
        /**
         * Step for both the per-atom finite differences and directionalDerivative, so differences
         * are divided by 2e-6.
         */
        public double step = 1e-06;
        // energy unit conversion factor
        double energyScale = 0.0015936001019904065;
        public Clean3D.ProgressTool.Pinger pinger = null;

        public MMOptimization(MolCT mol, Clean3D.debugPrintout printout) {
            this.printout = printout;
            boolean debugOn = Opt3D.debug;
            if (debugOn) {
                this.printout.println("MMOptimization constructor invoked.");
            }
            this.mol = mol;
            atomCoords = this.mol.getAtomCoords();
            if (debugOn) {
                this.printout.println("Atomic numbers:");
                this.printout.printIntVector(this.mol.getAtomicNumbers());
            }
            if (debugOn) {
                this.printout.beginSection("Invoke Dreiding constructor.");
            }
            dreiding = new Dreiding(this.mol, this.printout);
            if (debugOn) {
                this.printout.endSection();
            }
            atomCount = this.mol.getAtomicNumbers().length;
            // Entries per atom are taken from the length of mol's single-atom coordinate buffer.
            dimension = atomCoords.length;
        }

        /**
         * For each atom its block of coordinateVector goes into the shared atomCoords buffer,
         * which storeAtom writes back; the store after the last coordinate carries the full block.
         * The pinger fires once per call.
         */
        public void applyCoordinates() {
            if (Opt3D.debug) {
                printout.beginSection("New coordinates:");
            }
            for (int i = 0; i < atomCount; i++) {
                if (Opt3D.debug) {
                    printout.printVector(atomCoords);
                }
                for (int j = 0; j < dimension; j++) {
                    atomCoords[j] = coordinateVector[i * dimension + j];
                    mol.storeAtom(i);
                }
            }
            if (Opt3D.debug) {
                printout.endSection();
            }
            if (pinger != null) {
                pinger.ping();
            }
        }

        /**
         * Bits of set: 3 applies coordinates first, 0 asks for the energy, 1 for a gradient, 2 for
         * a numeric one. {0, 1} gives energy with the analytic gradient; {0} gives energy only;
         * {0, 1, 2} gives energy, then the numeric gradient; {1} returns the energy computed with
         * the analytic gradient; {1, 2} runs the numeric gradient and returns 0.
         */
        public double evaluate(BitSet set) {
            if (Opt3D.debug) {
                printout.beginSection("Function evaluation:");
            }
            BitSet flags = set;
            double energy = 0.0;
            if (flags.get(3)) {
                applyCoordinates();
            }
            if (flags.get(0) && flags.get(1) && !flags.get(2)) {
                if (Opt3D.debug) {
                    printout.println("Get the energy and the analytic gradients");
                }
                energy = dreiding.totalEnergy(flags.get(1));
                collectGradient();
            } else if (flags.get(0)) {
                if (Opt3D.debug) {
                    printout.println("Get the energy no gradient");
                }
                energy = dreiding.energy();
            } else if (flags.get(1) && !flags.get(2)) {
                energy = dreiding.totalEnergy(flags.get(1));
                collectGradient();
                if (Opt3D.debug) {
                    printout.println("Get the analytic gradient, no energy");
                }
            }
            if (flags.get(1) && flags.get(2)) {
                if (Opt3D.debug) {
                    printout.println("Numeric gradient started");
                }
                System.err.println("Numeric gradient");
                numericGradient();
            }
            if (Opt3D.debug) {
                printout.endSection();
            }
            // Every returned energy is scaled: a raw energy of 100 comes back as about 0.15936.
            return energy * energyScale;
        }

        /**
         * Same scaling as collectGradient, into an atoms x 3 array.
         */
        public void copyGradient(double[][] target) {
            for (int i = 0; i < mol.getAtomicNumbers().length; i++) {
                for (int j = 0; j < 3; j++) {
                    target[i][j] = dreiding.gradient[i][j] * energyScale;
                }
            }
        }

        /**
         * Writes three entries per atom into gradientVector, which getGradient must have allocated
         * first.
         */
        public void collectGradient() {
            for (int i = 0; i < mol.getAtomicNumbers().length; i++) {
                for (int j = 0; j < 3; j++) {
                    gradientVector[i * 3 + j] = dreiding.gradient[i][j] * energyScale;
                }
            }
        }

        /**
         * Prints each atom's gradient next to another one and their differences, only when
         * debugging.
         */
        public void compareGradients(double[][] other) {
            if (Opt3D.debug) {
                int size = mol.getAtomicNumbers().length * 3;
                double[][] row = new double[3][3];
                printout.beginSection("Gradients");
                printout.println("Numeric / Analitic / Diff ");
                double unused = 0.0;
                double[] sumOther = new double[3];
                double[] sumOwn = new double[3];
                int count = 0;
                for (int i = 0; i < mol.getAtomicNumbers().length; i++) {
                    for (int k = 0; k < 3; k++) {
                        int index = i * 3 + k;
                        sumOther[k] += other[i][k];
                        sumOwn[k] += gradientVector[index];
                        double diff = gradientVector[index] - other[i][k];
                        row[k][0] = gradientVector[index];
                        row[k][1] = other[i][k];
                        row[k][2] = diff;
                    }
                    printout.printMatrix(row);
                }
                printout.printRule();
                printout.println("summs (anal):" + sumOther[0] + " " + sumOther[1] + " " + sumOther[2]);
                printout.println("summs (numer):" + sumOwn[0] + " " + sumOwn[1] + " " + sumOwn[2]);
                printout.endSection();
            }
        }

        /**
         * Copies an atoms x 3 gradient into gradientVector and prints each entry to standard
         * error.
         */
        public void setGradient(double[][] source) {
            int unused = 0;
            for (int i = 0; i < mol.getAtomicNumbers().length; i++) {
                for (int k = 0; k < 3; k++) {
                    int index = i * 3 + k;
                    gradientVector[index] = source[i][k];
                    System.err.println("" + index + ". " + gradientVector[index]);
                }
            }
        }

        /**
         * For each atom and coordinate, shifts it by ±step, takes atomEnergy (only terms that move
         * with that atom) at both points and puts the coordinate back. A difference of 2e-6 gives
         * a slope of 1 before scaling.
         */
        public void numericGradient() {
            int unused = 0;
            if (Opt3D.debug) {
                printout.beginSection("Numeric gradient evaluation:");
            }
            double unusedEnergy1 = 0.0;
            double unusedEnergy2 = 0.0;
            for (int i = 0; i < atomCount; i++) {
                // loadAtom fills the shared atomCoords buffer with atom i, which is edited here
                // and written back with storeAtom after each shift.
                mol.loadAtom(i);
                for (int k = 0; k < dimension; k++) {
                    this.atomCoords[k] += this.step;
                    mol.storeAtom(i);
                    if (Opt3D.debug) {
                        printout.beginSection("getEnergy, E1");
                    }
                    double e1 = dreiding.atomEnergy(i);
                    if (Opt3D.debug) {
                        printout.endSection();
                    }
                    this.atomCoords[k] -= 2.0 * this.step;
                    mol.storeAtom(i);
                    if (Opt3D.debug) {
                        printout.beginSection("getEnergy, E2");
                    }
                    double e2 = dreiding.atomEnergy(i);
                    if (Opt3D.debug) {
                        printout.endSection();
                    }
                    this.atomCoords[k] += this.step;
                    mol.storeAtom(i);
                    gradientVector[i * dimension + k] = (e1 - e2) / (2.0 * this.step) * energyScale;
                }
            }
            if (Opt3D.debug) {
                printout.endSection();
            }
        }

        /**
         * Allocated on first call and then returned as the same array, so the optimizer and
         * collectGradient share it.
         */
        public double[] getGradient() {
            if (gradientVector == null) {
                gradientVector = new double[atomCount * dimension];
            }
            if (Opt3D.debug) {
                printout.printVector(gradientVector);
            }
            return gradientVector;
        }

        public double[] getInitialValues() {
            // Same lazy allocation. applyCoordinates and evaluateAlong read coordinateVector and
            // need it to exist.
            if (coordinateVector == null) {
                // Allocated once, sized atomCount * dimension.
                coordinateVector = new double[atomCount * dimension];
            }
            if (Opt3D.debug) {
                printout.beginSection("Starting coordinates:");
            }
            for (int i = 0; i < atomCount; i++) {
                for (int k = 0; k < dimension; k++) {
                    mol.loadAtom(i);
                    coordinateVector[i * dimension + k] = atomCoords[k];
                }
                if (Opt3D.debug) {
                    printout.printVector(atomCoords);
                }
            }
            if (Opt3D.debug) {
                printout.endSection();
            }
            return coordinateVector;
        }

        public Clean3D.debugPrintout getLog() {
            return printout;
        }

        public int dimension() {
            return dimension;
        }

        // energy at the given distance along a direction
        public double evaluateAlong(double distance, double[] direction) {
            BitSet set = new BitSet(4);
            set.set(0);
            for (int i = 0; i < coordinateVector.length; i++) {
                coordinateVector[i] += distance * direction[i];
            }
            applyCoordinates();
            double energy = evaluate(set);
            for (int i = 0; i < coordinateVector.length; i++) {
                coordinateVector[i] -= distance * direction[i];
            }
            applyCoordinates();
            return energy;
        }

        // numeric derivative of the energy along a direction
        public double directionalDerivative(double distance, double[] direction) {
            // Central difference along the direction: two calls to evaluateAlong at distance ±
            // step, each applying coordinates twice.
            return (evaluateAlong(distance + step, direction) - evaluateAlong(distance - step, direction)) / (2.0 * step);
        }
    }

    public static class DreidingEqn {
        /** equilibrium bond length of two atom types **/
        public static double bondLength(int type1, int type2) {
            // C_3 with C_3 gives 0.77 + 0.77 - 0.01 = 1.53.
            return DreidingParms.bondRadius[type1] + DreidingParms.bondRadius[type2]
                    - DreidingParms.BOND_LENGTH_CORRECTION;
        }

        /** harmonic bond stretch energy and its derivative **/
        public static void bondStretch(int type1, int type2, int order, double len,
                double[] output) {
            // Harmonic stretch in the bond length, with the force constant scaled by order / 2 and
            // by DEFAULT_TYPE_SCALE if either atom has the default type; output[1] is dE/dr.
            output[0] = 0.0;
            output[1] = 0.0;

            int defaultType = DreidingParms.TYPE_DEFAULT;
            double p = 1.0;

            if ((type1 == defaultType) || (type2 == defaultType)) {
                p = DreidingParms.DEFAULT_TYPE_SCALE;
            }

            final double lij = DreidingParms.bondRadius[type1] + DreidingParms.bondRadius[type2]
                    - DreidingParms.BOND_LENGTH_CORRECTION;
            final double kij = DreidingParms.BOND_FORCE_CONSTANT * (order / 2.0) * p;
            output[0] = 0.5 * kij * (len - lij) * (len - lij);
            output[1] = kij * (len - lij);
        }

        /** angle bend energy given by the cosine of the angle **/
        public static void cosineAngleBend(int type, double cosine, double[] output) {
            // When the rest cosine is -1 (linear) the energy is k(1 + cos θ). Otherwise it is
            // harmonic in the cosine with c = k / sin²θ0: a rest cosine of about -1/3 gives c ≈
            // 112.5, and cosine -0.5 gives 0.5 * 112.5 * 0.0278 ≈ 1.56.
            output[0] = 0.0;
            output[1] = 0.0;

            double cos0 = DreidingParms.equilibriumCosine[type];
            double sine = Math.sqrt(1.0 - cosine * cosine);
            double scale = 1.0;

            if (type == DreidingParms.TYPE_DEFAULT) {
                scale = DreidingParms.DEFAULT_ANGLE_SCALE;
            }

            double k = DreidingParms.ANGLE_FORCE_CONSTANT * scale;
            double unused = 0.0;

            if (cos0 == -1.0) {
                output[0] = k * (1.0 + cosine);
                output[1] = -1.0 * k * sine;
            } else {
                double c = k / (1.0 - cos0 * cos0);
                double diff = cosine - cos0;
                output[0] = 0.5 * c * diff * diff;
                output[1] = -1.0 * c * diff * sine;
            }
        }

        /** angle bend energy, the angle is given in degrees **/
        public static void angleBend(int type, double angle, double[] output) {
            // Harmonic in degrees over 90: C_3 at 119.471° against 109.471° gives diff 0.111,
            // energy 50 * 0.0123 ≈ 0.62 and derivative ≈ 11.1, the derivative taken per 90
            // degrees.
            output[0] = 0.0;
            output[1] = 0.0;

            double angle0 = DreidingParms.equilibriumAngle[type];
            double scale = 1.0;

            if (type == DreidingParms.TYPE_DEFAULT) {
                scale = DreidingParms.DEFAULT_ANGLE_SCALE;
            }

            double k = DreidingParms.ANGLE_FORCE_CONSTANT * scale;
            double diff = (angle - angle0) / 90.0;

            output[0] = 0.5 * k * diff * diff;
            output[1] = k * diff;
        }

        /**
         * True only when both atoms are C_R or N_R, in any combination.
         */
        public static boolean isResonantPair(int type1, int type2) {
            if (type1 == DreidingParms.TYPE_C_R && type2 == DreidingParms.TYPE_C_R
                    || type1 == DreidingParms.TYPE_C_R && type2 == DreidingParms.TYPE_N_R
                    || type1 == DreidingParms.TYPE_N_R && type2 == DreidingParms.TYPE_C_R
                    || type1 == DreidingParms.TYPE_N_R && type2 == DreidingParms.TYPE_N_R) {
                return true;
            }

            return false;
        }

        /** torsion energy and its derivative **/
        public static void torsion(int type1, int type2, int type3,
                int type4, int order, double phi, int scale,
                                                               double[] output) {
            // Parameters follow the central atoms' hybridization codes. Sum 6 (two tetrahedral)
            // picks the sp3 set, or the group-16 set when both are group 16. Sum 5 (one trigonal,
            // one tetrahedral) picks the conjugated set when the trigonal center's outer atom is
            // trigonal too, and otherwise the sp2–sp3 set. Two trigonal centers pick by bond
            // order.
            double phase = 0.0;
            double barrier = 0.0;
            int period = 0;

            output[0] = 0.0;
            output[1] = 0.0;

            double a3 = DreidingParms.hybridization[type1];
            double a1 = DreidingParms.hybridization[type2];
            double a2 = DreidingParms.hybridization[type3];
            double a4 = DreidingParms.hybridization[type4];
            final boolean group16First = DreidingParms.group16[type2];
            final boolean group16Second = DreidingParms.group16[type3];

            if ((a1 + a2) == 6.0) {
                if (group16First && group16Second) {
                    barrier = DreidingParms.TORSION_GROUP16_BARRIER;
                    period = DreidingParms.TORSION_GROUP16_PERIOD;
                    phase = DreidingParms.TORSION_GROUP16_PHASE;
                } else {
                    barrier = DreidingParms.TORSION_SP3_BARRIER;
                    period = DreidingParms.TORSION_SP3_PERIOD;
                    phase = DreidingParms.TORSION_SP3_PHASE;
                }
            }

            if ((a1 + a2) == 5.0) {
                if ((a3 == 2.0 && a1 == 2.0) || (a4 == 2.0 && a2 == 2.0)) {
                    barrier = DreidingParms.TORSION_SP2_SP3_CONJ_BARRIER;
                    period = DreidingParms.TORSION_SP2_SP3_CONJ_PERIOD;
                    phase = DreidingParms.TORSION_SP2_SP3_CONJ_PHASE;

                    // A conjugated case whose tetrahedral center is group 16 while the other
                    // center is not switches to the sp2/group-16 set.
                    if ((group16First && (a1 == 3.0) && !group16Second) ||
                            (group16Second && (a2 == 3.0) && !group16First)) {
                        barrier = DreidingParms.TORSION_SP2_GROUP16_BARRIER;
                        period = DreidingParms.TORSION_SP2_GROUP16_PERIOD;
                        phase = DreidingParms.TORSION_SP2_GROUP16_PHASE;
                    }
                } else {
                    barrier = DreidingParms.TORSION_SP2_SP3_BARRIER;
                    period = DreidingParms.TORSION_SP2_SP3_PERIOD;
                    phase = DreidingParms.TORSION_SP2_SP3_PHASE;
                }
            }

            // Orders other than 2, 3 and 4 leave the barrier at 0, as do all code pairs not
            // handled above, so such dihedrals add nothing unless a center has the default type.
            if ((a1 == 2.0) && (a2 == 2.0)) {
                switch (order) {
                case 2: {
                            boolean resonant = isResonantPair(type2, type3);

                            if (resonant) {
                                barrier = DreidingParms.TORSION_ORDER2_RESONANT_BARRIER;
                                period = DreidingParms.TORSION_ORDER2_RESONANT_PERIOD;
                                phase = DreidingParms.TORSION_ORDER2_RESONANT_PHASE;
                                break;
                            }

                            barrier = DreidingParms.TORSION_ORDER2_BARRIER;
                            period = DreidingParms.TORSION_ORDER2_PERIOD;
                            phase = DreidingParms.TORSION_ORDER2_PHASE;
                            break;
                        }

                case 3:
                    barrier = DreidingParms.TORSION_ORDER3_BARRIER;
                    period = DreidingParms.TORSION_ORDER3_PERIOD;
                    phase = DreidingParms.TORSION_ORDER3_PHASE;
                    break;

                case 4:
                    barrier = DreidingParms.TORSION_ORDER4_BARRIER;
                    period = DreidingParms.TORSION_ORDER4_PERIOD;
                    phase = DreidingParms.TORSION_ORDER4_PHASE;
                    break;

                default:
                    break;
                }
            }

            int defaultType = DreidingParms.TYPE_DEFAULT;
            double p = 1.0;

            // A default-type center overrides the choice above with the group-16 period and phase
            // and scales the barrier by 0.3.
            if ((type2 == defaultType) || (type3 == defaultType)) {
                p = DreidingParms.DEFAULT_TYPE_SCALE;
                barrier = DreidingParms.TORSION_GROUP16_BARRIER;
                period = DreidingParms.TORSION_GROUP16_PERIOD;
                phase = DreidingParms.TORSION_GROUP16_PHASE;
            }

            double v = barrier * p;
            // Energy 0.5 V / scale * (1 - cos(n(φ - φ0))): two sp3 centers with scale 9 give 0 at
            // φ = π and 0.5 * 2 / 9 * 2 ≈ 0.222 at φ = 0.
            output[0] = 0.5 * v / scale * (1.0 - Math.cos(period * (phi - phase)));
            output[1] = 0.5 * v / scale * period * Math.sin(period * (phi - phase));
        }

        /** inversion energy and its derivative **/
        public static void inversion(int type, double cosPsi, double sinPsi, double[] output) {
            // C_31 is harmonic in cos ψ around the cosine of INVERSION_C31_ANGLE_DEG; every other
            // type pays k(1 - cos ψ), which is 0 at cos ψ = 1 and 40 * 0.1 = 4 at cos ψ = 0.9.
            output[0] = 0.0;
            output[1] = 0.0;

            if (type == DreidingParms.TYPE_C_31) {
                double k = DreidingParms.INVERSION_C31_FORCE_CONSTANT;
                double diff = cosPsi - DreidingParms.INVERSION_C31_COSINE;
                output[0] = 0.5 * k * diff * diff;
                output[1] = -1.0 * k * diff * sinPsi;
            } else {
                double k = DreidingParms.INVERSION_FORCE_CONSTANT;
                output[0] = k * (1.0 - cosPsi);
                output[1] = k * sinPsi;
            }
        }

        /**
         * Integer power by repeated multiplication; a negative exponent returns the reciprocal, so
         * power(2, -3) is 0.125, and exponent 0 gives 1.
         */
        public static double power(double base, int exponent) {
            double value = 1.0;
            int m = Math.abs(exponent);

            for (int i = 0; i < m; i++) {
                value *= base;
            }

            return exponent > 0 ? value : 1.0 / value;
        }

        /** Lennard-Jones 12-6 van der Waals energy and its derivative **/
        public static void vanDerWaals(int type1, int type2, double dimension,
                                                               double[] output) {
            // Lennard-Jones 12-6 with well depth D and minimum distance R0: E = D((R0/r)^12 -
            // 2(R0/r)^6), lowest at r = R0 with energy -D, for example -0.0951 for two C_3 atoms
            // 3.8983 apart. Unlike pairs use the geometric mean depth and the mean diameter.
            // output[1] is dE/dr, which is zero at R0.
            output[0] = 0.0;
            output[1] = 0.0;

            double epsilon1;
            double diameter1;

            if (type1 == type2) {
                epsilon1 = DreidingParms.vdwDepth[type1];
                diameter1 = DreidingParms.vdwRadius[type1];
            } else {
                epsilon1 = Math.sqrt(DreidingParms.vdwDepth[type1] * DreidingParms.vdwDepth[type2]);
                diameter1 = (DreidingParms.vdwRadius[type1] + DreidingParms.vdwRadius[type2]) / 2.0;
            }

            double dimension2 = dimension / diameter1;

            output[0] = epsilon1 * (power(dimension2, -12) - 2.0 * power(dimension2, -6));
            output[1] = epsilon1 * (2.0 * (6.0 * power(diameter1, 6) / power(dimension, 7))
                    - 12.0 * power(diameter1, 12) / power(dimension, 13));
        }

        public static void hydrogenBond(double length, double cosine, double[] output) {
            output[0] = 0.0;
            output[1] = 0.0;
            output[2] = 0.0;

            double depth = DreidingParms.HBOND_DEPTH;
            double contactR = DreidingParms.HBOND_DISTANCE / length;
            Math.sqrt(1.0 - cosine * cosine);
        }
    }

    /**
     * Parallel tables indexed by the TYPE_ constants, plus torsion, force-constant and
     * hydrogen-bond parameters and the rules that assign a type to each atom.
     */
    public static class DreidingParms {
        /**
         * Number of types, which sets how many rows printTable prints.
         */
        public static int TYPE_COUNT = 58;
        public static int TYPE_H = 0;
        /**
         * The only hydrogen type that the hydrogen-bond terms treat as a donor hydrogen.
         */
        public static int TYPE_H_HB = 1;
        public static int TYPE_H_B = 2;
        public static int TYPE_B_3 = 3;
        public static int TYPE_B_2 = 4;
        public static int TYPE_C_3 = 5;
        public static int TYPE_C_R = 6;
        public static int TYPE_C_2 = 7;
        public static int TYPE_C_1 = 8;
        public static int TYPE_N_3 = 9;
        public static int TYPE_N_R = 10;
        public static int TYPE_N_2 = 11;
        public static int TYPE_N_1 = 12;
        public static int TYPE_O_3 = 13;
        public static int TYPE_O_R = 14;
        public static int TYPE_O_2 = 15;
        public static int TYPE_O_1 = 16;
        public static int TYPE_F = 17;
        public static int TYPE_AL3 = 18;
        public static int TYPE_SI3 = 19;
        public static int TYPE_P_3 = 20;
        public static int TYPE_S_3 = 21;
        public static int TYPE_CL = 22;
        public static int TYPE_GA3 = 23;
        public static int TYPE_GE3 = 24;
        public static int TYPE_AS3 = 25;
        public static int TYPE_SE3 = 26;
        public static int TYPE_BR = 27;
        public static int TYPE_IN3 = 28;
        public static int TYPE_SN3 = 29;
        public static int TYPE_SB3 = 30;
        public static int TYPE_TE3 = 31;
        public static int TYPE_I = 32;
        public static int TYPE_NA = 33;
        public static int TYPE_CA = 34;
        public static int TYPE_FE = 35;
        public static int TYPE_ZN = 36;
        public static int TYPE_C_R1 = 37;
        public static int TYPE_C_34 = 38;
        public static int TYPE_C_33 = 39;
        public static int TYPE_C_32 = 40;
        public static int TYPE_C_31 = 41;
        public static int TYPE_LI = 42;
        /**
         * Given to any atom atomType cannot classify; it scales bond, angle and torsion terms down
         * and keeps a shared neighbour of this type from excluding a 1-3 pair.
         */
        public static int TYPE_DEFAULT = 43;
        public static int TYPE_S_NON = 44;
        public static int TYPE_AL_NON = 45;
        public static int TYPE_SI_NON = 46;
        public static int TYPE_GA_NON = 47;
        public static int TYPE_GE_NON = 48;
        public static int TYPE_AS_NON = 49;
        public static int TYPE_SE_NON = 50;
        public static int TYPE_IN_NON = 51;
        public static int TYPE_SN_NON = 52;
        public static int TYPE_SB_NON = 53;
        public static int TYPE_TE_NON = 54;
        public static int TYPE_FE_NON = 55;
        public static int TYPE_ZN_NON = 56;
        public static int TYPE_P_NON = 57;

        /** String names of these types **/
        public static String[] typeNames = {
                "H__", "H_HB", "H__b", "B_3", "B_2",
                "C_3", "C_R", "C_2", "C_1", "N_3",
                "N_R", "N_2", "N_1", "O_3", "O_R",
                "O_2", "O_1", "F__", "Al3", "Si3",
                "P_3", "S_3", "Cl_", "Ga3", "Ge3",
                "As3", "Se3", "Br_", "In3", "Sn3",
                "Sb3", "Te3", "I__", "Na_", "Ca_",
                "Fe_", "Zn_", "C_R1", "C_34", "C_33",
                "C_32", "C_31", "Li__", "default",
                "S_non", "a_Al_non", "a_Si_non",
                "a_Ga_non", "a_Ge_non", "a_As_non",
                "a_Se_non", "a_In_non", "a_Sn_non",
                "a_Sb_non", "a_Te_non", "a_Fe_non",
                "a_Zn_non", "a_P_non"
            };

        /**
         * hybridization: 1 - linear, 2 - trigonal, 3 - tetrahedral
         **/
        public static int[] hybridization = {
                1, 1, 1, 3, 2, 3, 2, 2, 1, 3, 2, 2, 1, 3, 2, 2, 1, 1, 3, 3, 3, 3, 1,
                3, 3, 3, 3, 1, 3, 3, 3, 3, 1, 1, 1, 1, 1, 2, 3, 3, 3, 3, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3
            };

        /**
         * group 16 atom types (O, S, Se, Te)
         **/
        public static boolean[] group16 = {
                false, false, false, false, false, false, false, false, false, false, false,
                false, false, true, true, true, true, false, false, false, false, true, false,
                false, false, false, true, false, false, false, false, true, false, false, false,
                false, false, false, false, false, false, false, false, false, true, false,
                false, false, false, false, true, false, false, false, true, false, false,
                false
            };

        /** bond radii **/
        public static double[] bondRadius = {
                0.330, 0.330, 0.510, 0.880, 0.790, 0.770, 0.700, 0.670, 0.602, 0.702,
                0.650, 0.615, 0.556, 0.660, 0.660, 0.560, 0.528, 0.611, 1.047, 0.937,
                0.890, 1.040, 0.997, 1.210, 1.210, 1.210, 1.210, 1.167, 1.390, 1.373,
                1.432, 1.280, 1.360, 1.860, 1.940, 1.285, 1.330, 0.700, 0.770, 0.770,
                0.770, 0.770, 1.100, 1.50, 1.04, 1.047, 0.937, 1.21, 1.21, 1.21, 1.21,
                1.39, 1.373, 1.432, 1.28, 1.285, 1.33, 0.89
            };

        /** cosines of the equilibrium bond angles **/
        public static double[] equilibriumCosine = {
                -1, -1, 0, -0.333329702763402, -0.5, -0.333329702763402, -0.5,
                -0.5, -1, -0.287360519849712, -0.5, -0.5, -1, -0.250548973879778, -0.5,
                -0.5, -1, -1, -0.333329702763402, -0.333329702763402,
                -0.0575640269595672, -0.0366437087065559, -1, -0.333329702763402,
                -0.333329702763402, -0.0366437087065559, -0.0104717841162455,
                -1, -0.333329702763402, -0.333329702763402, -0.0279216387235686,
                -0.00523596383141964, -1, 0, 0, -1, -0.333329702763402, -0.5,
                -0.333329702763402, -0.333329702763402, -0.333329702763402,
                -0.333329702763402, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1
            };

        /** equilibrium bond angles in degrees **/
        public static double[] equilibriumAngle = {
                180, 180, 90, 109.471, 120, 109.471, 120, 120, 180, 106.7,
                120, 120, 180, 104.51, 120, 120, 180, 180, 109.471, 109.471, 93.3, 92.1,
                180, 109.471, 109.471, 92.1, 90.6, 180, 109.471, 109.471, 91.6, 90.3,
                180, 90, 90, 90, 109.471, 120, 109.471, 109.471, 109.471, 109.471, 180,
                180, 180, 180, 180, 180, 180, 180, 180, 180, 180, 180, 180, 180, 180,
                180
            };

        /** van der Waals radii **/
        public static double[] vdwRadius = {
                3.195, 3.195, 3.195, 4.02, 4.02, 3.8983, 3.8983, 3.8983, 3.8983,
                3.6621, 3.6621, 3.6621, 3.6621, 3.4046, 3.4046, 3.4046, 3.4046, 3.472,
                4.39, 4.27, 4.15, 4.03, 3.9503, 4.39, 4.27, 4.15, 4.03, 3.95, 4.59,
                4.47, 4.35, 4.23, 4.15, 3.144, 3.472, 4.54, 4.54, 4.23, 4.237, 4.1524,
                4.0677, 3.983, 3.195, 4.0, 4.03, 4.39, 4.27, 4.39, 4.27, 4.15, 4.03,
                4.59, 4.47, 4.35, 4.23, 4.54, 4.54, 4.15
            };

        /** van der Waals well depths **/
        public static double[] vdwDepth = {
                0.0152, 0.0001, 0.0152, 0.095, 0.095, 0.0951, 0.0951, 0.0951, 0.0951,
                0.0774, 0.0774, 0.0774, 0.0774, 0.0957, 0.0957, 0.0957, 0.0957,
                0.0725, 0.31, 0.31, 0.32, 0.344, 0.2833, 0.4, 0.4, 0.41, 0.43, 0.37,
                0.55, 0.55, 0.55, 0.57, 0.51, 0.5, 0.05, 0.055, 0.055, 0.1356, 0.3016,
                0.25, 0.1984, 0.1984, 0.0152, 0.055, 0.344, 0.31, 0.31, 0.4, 0.4, 0.41,
                0.43, 0.55, 0.55, 0.55, 0.57, 0.055, 0.055, 0.32
            };

        /** torsion parameters: barrier, periodicity, phase in degrees and radians **/
        public static double TORSION_SP3_BARRIER = 2.0;
        /**
         * Period 3 with phase π puts energy minima at φ = π and ±π/3.
         */
        public static int TORSION_SP3_PERIOD = 3;
        /**
         * The _DEG fields give each phase in degrees; the equations read only the radian forms.
         */
        public static double TORSION_SP3_PHASE_DEG = 180.0;
        public static double TORSION_SP3_PHASE = 3.141592653589793;

        public static double TORSION_SP2_SP3_CONJ_BARRIER = 1.0;
        /**
         * Period 6 with phase 0 gives six equal minima per turn.
         */
        public static int TORSION_SP2_SP3_CONJ_PERIOD = 6;
        public static double TORSION_SP2_SP3_CONJ_PHASE_DEG = 0.0;
        public static double TORSION_SP2_SP3_CONJ_PHASE = 0.0;

        public static double TORSION_ORDER4_BARRIER = 45.0;
        public static int TORSION_ORDER4_PERIOD = 2;
        public static double TORSION_ORDER4_PHASE_DEG = 180.0;
        public static double TORSION_ORDER4_PHASE = 3.141592653589793;

        public static double TORSION_ORDER3_BARRIER = 25.0;
        public static int TORSION_ORDER3_PERIOD = 2;
        public static double TORSION_ORDER3_PHASE_DEG = 180.0;
        public static double TORSION_ORDER3_PHASE = 3.141592653589793;

        public static double TORSION_ORDER2_BARRIER = 5.0;
        public static int TORSION_ORDER2_PERIOD = 2;
        public static double TORSION_ORDER2_PHASE_DEG = 180.0;
        public static double TORSION_ORDER2_PHASE = 3.141592653589793;

        public static double TORSION_ORDER2_RESONANT_BARRIER = 10.0;
        public static int TORSION_ORDER2_RESONANT_PERIOD = 2;
        public static double TORSION_ORDER2_RESONANT_PHASE_DEG = 180.0;
        public static double TORSION_ORDER2_RESONANT_PHASE = 3.141592653589793;

        /**
         * Zero barrier and zero period; a torsion term with these values would vanish.
         */
        public static double TORSION_ZERO_BARRIER = 0.0;
        public static int TORSION_ZERO_PERIOD = 0;
        public static double TORSION_ZERO_PHASE_DEG = 0.0;
        public static double TORSION_ZERO_PHASE = 0.0;

        public static double TORSION_GROUP16_BARRIER = 2.0;
        public static int TORSION_GROUP16_PERIOD = 2;
        public static double TORSION_GROUP16_PHASE_DEG = 90.0;
        /**
         * Period 2 with phase π/2 puts minima at φ = ±π/2.
         */
        public static double TORSION_GROUP16_PHASE = 1.5707963267948966;

        public static double TORSION_SP2_GROUP16_BARRIER = 2.0;
        public static int TORSION_SP2_GROUP16_PERIOD = 2;
        public static double TORSION_SP2_GROUP16_PHASE_DEG = 180.0;
        public static double TORSION_SP2_GROUP16_PHASE = 3.141592653589793;

        public static double TORSION_SP2_SP3_BARRIER = 1.0;
        public static int TORSION_SP2_SP3_PERIOD = 3;
        public static double TORSION_SP2_SP3_PHASE_DEG = 180.0;
        public static double TORSION_SP2_SP3_PHASE = 3.141592653589793;

        /**
         * Multiplies bond force constants and torsion barriers for default-type atoms;
         * DEFAULT_ANGLE_SCALE does the same for angles centered on them.
         */
        public static double DEFAULT_TYPE_SCALE = 0.3;
        public static double DEFAULT_ANGLE_SCALE = 0.5;

        /**
         * Subtracted from the sum of the two bond radii to give the rest length.
         */
        public static double BOND_LENGTH_CORRECTION = 0.01;

        /**
         * Multiplied by order / 2, so a stored order of 4 doubles it.
         */
        public static double BOND_FORCE_CONSTANT = 700.0;

        public static double SECONDARY_FORCE_CONSTANT = 70.0;

        /**
         * Shared by angleBend and cosineAngleBend.
         */
        public static double ANGLE_FORCE_CONSTANT = 100.0;

        /**
         * Constant k of the k(1 - cos ψ) inversion form used for every type except C_31.
         */
        public static double INVERSION_FORCE_CONSTANT = 40.0;
        public static double INVERSION_ANGLE = 0.0;

        public static double INVERSION_C31_FORCE_CONSTANT = 59.9935;

        public static double INVERSION_C31_ANGLE_DEG = 54.74;

        /**
         * Cosine of INVERSION_C31_ANGLE_DEG, the rest value of the C_31 inversion term.
         */
        public static double INVERSION_C31_COSINE = 0.5772877;
        public static double HBOND_DEPTH = 9.5;

        public static double HBOND_DISTANCE = 2.75;

        // number of neighbours with the given atomic number
        public static int countNeighbours(final int[] atoms, final int[] atomicNumbers, final int atomicNumber) {
            // Counts neighbours with the given atomic number: neighbours with atomic numbers {6,
            // 1, 1} and atomicNumber 1 give 2.
            int result = 0;

            for (int i : atoms) {
                if (atomicNumbers[i] == atomicNumber) {
                    result += 1;
                }
            }

            return result;
        }

        // hybridization code from the bond orders of an atom
        public static int hybridizationFromOrders(final int[] orders) {
            // Exactly two orders, both 4, give 1. Otherwise the first order equal to 6, 4 or 3
            // decides (1, 2 or 4 in turn), so {3, 4} gives 4 and {4, 3} gives 2; no such order
            // gives 3.
            if ((orders.length == 2) && (orders[0] == 4) && (orders[1] == 4)) {
                /* cumulated doubles */
                return 1;
            }

            else {
                for (int order : orders) {
                    if (order == 6) {
                        return 1;
                    } else if (order == 4) {
                        return 2;
                    } else if (order == 3) {
                        return 4;
                    }
                }
            }

            return 3;
        }

        /**
         * Returns v2 when N1 ≥ N2. Called with the neighbour count and 5, it gives the _NON type
         * to atoms with five or more neighbours: sulfur with six is S_NON, with two S_3.
         */
        public static int selectByValence(int v1, int v2, int N1, int N2) {
            if (N1 >= N2) {
                return v2;
            }

            return v1;
        }

        /**
         * Determines the Dreiding type of an atom.
         *
         * @param atomicNumbers atomic numbers of the atoms
         * @param neighbourTable neighbours of the atoms
         * @param orderTable bond orders to the neighbours
         * @param atomIndex the atom
         *
         * @return the type index
         */
        public static int atomType(final int[] atomicNumbers, final int[][] neighbourTable,
                final int[][] orderTable, final int atomIndex) {
            // Atomic numbers without a case keep TYPE_DEFAULT.
            int type = DreidingParms.TYPE_DEFAULT;
            final int atom = atomicNumbers[atomIndex];
            final int[] neighbors = neighbourTable[atomIndex];
            final int[] neighOrders = orderTable[atomIndex];

            switch (atom) {
            // Later tests override earlier ones: a hydrogen with exactly one nitrogen, oxygen,
            // fluorine, sulfur or chlorine neighbour becomes H_HB, even if it also has two boron
            // neighbours.
            case 1: { //Hydrogen
                            type = DreidingParms.TYPE_H;

                            if (countNeighbours(neighbors, atomicNumbers, 5) == 2) {
                                type = DreidingParms.TYPE_H_B;
                            }

                            if (countNeighbours(neighbors, atomicNumbers, 7) == 1) {
                                type = DreidingParms.TYPE_H_HB;
                            }

                            if (countNeighbours(neighbors, atomicNumbers, 8) == 1) {
                                type = DreidingParms.TYPE_H_HB;
                            }

                            if (countNeighbours(neighbors, atomicNumbers, 9) == 1) {
                                type = DreidingParms.TYPE_H_HB;
                            }

                            if (countNeighbours(neighbors, atomicNumbers, 16) == 1) {
                                type = DreidingParms.TYPE_H_HB;
                            }

                            if (countNeighbours(neighbors, atomicNumbers, 17) == 1) {
                                type = DreidingParms.TYPE_H_HB;
                            }

                            break;
                        }

            case 3: { //Lithium
                            type = DreidingParms.TYPE_LI;

                            break;
                        }

            case 5: { //Boron
                            // Code 3 gives B_3, codes 2 and 4 give B_2, and code 1 leaves the
                            // default type.
                            if (hybridizationFromOrders(neighOrders) == 3) {
                                type = DreidingParms.TYPE_B_3;
                            }

                            if (hybridizationFromOrders(neighOrders) == 2) {
                                type = DreidingParms.TYPE_B_2;
                            }

                            if (hybridizationFromOrders(neighOrders) == 4) {
                                type = DreidingParms.TYPE_B_2;
                            }

                            break;
                        }

            case 6: { //Carbon
                            // Code 3 picks by neighbour count, 4 to 0 giving C_3, C_31, C_32, C_33
                            // and C_34; more than four keeps the default.
                            if (hybridizationFromOrders(neighOrders) == 3) {
                                if (neighbors.length == 4) {
                                    type = DreidingParms.TYPE_C_3;
                                }

                                if (neighbors.length == 3) {
                                    type = DreidingParms.TYPE_C_31;
                                }

                                if (neighbors.length == 2) {
                                    type = DreidingParms.TYPE_C_32;
                                }

                                if (neighbors.length == 1) {
                                    type = DreidingParms.TYPE_C_33;
                                }

                                if (neighbors.length == 0) {
                                    type = DreidingParms.TYPE_C_34;
                                }
                            }

                            if (hybridizationFromOrders(neighOrders) == 2) {
                                type = DreidingParms.TYPE_C_2;
                            }

                            // Code 4 gives C_R, or C_R1 when the carbon has exactly two
                            // neighbours.
                            if (hybridizationFromOrders(neighOrders) == 4) {
                                type = DreidingParms.TYPE_C_R;

                                if (neighbors.length == 2) {
                                    type = DreidingParms.TYPE_C_R1;
                                }
                            }

                            if (hybridizationFromOrders(neighOrders) == 1) {
                                type = DreidingParms.TYPE_C_1;
                            }

                            break;
                        }

            case 7: { //Nitrogen
                            // Code 3 gives N_3 unless any neighbour's own orders yield code 2 or
                            // 4, which makes it N_2.
                            if (hybridizationFromOrders(neighOrders) == 3) {
                                type = DreidingParms.TYPE_N_3;

                                for (int i = 0; i < neighbors.length;
                                        i++) {
                                    if (hybridizationFromOrders(orderTable[neighbors[i]]) == 2) {
                                        type = DreidingParms.TYPE_N_2;
                                    }

                                    if (hybridizationFromOrders(orderTable[neighbors[i]]) == 4) {
                                        type = DreidingParms.TYPE_N_2;
                                    }
                                }
                            }

                            if (hybridizationFromOrders(neighOrders) == 2) {
                                type = DreidingParms.TYPE_N_2;
                            }

                            if (hybridizationFromOrders(neighOrders) == 4) {
                                type = DreidingParms.TYPE_N_R;
                            }

                            if (hybridizationFromOrders(neighOrders) == 1) {
                                type = DreidingParms.TYPE_N_1;
                            }

                            break;
                        }

            case 8: { //Oxygen
                            // Same rule as nitrogen: O_3, turned into O_2 next to a neighbour
                            // whose own orders yield code 2 or 4.
                            if (hybridizationFromOrders(neighOrders) == 3) {
                                type = DreidingParms.TYPE_O_3;

                                for (int i = 0; i < neighbors.length;
                                        i++) {
                                    if (hybridizationFromOrders(orderTable[neighbors[i]]) == 2) {
                                        type = DreidingParms.TYPE_O_2;
                                    }

                                    if (hybridizationFromOrders(orderTable[neighbors[i]]) == 4) {
                                        type = DreidingParms.TYPE_O_2;
                                    }
                                }
                            }

                            if (hybridizationFromOrders(neighOrders) == 2) {
                                type = DreidingParms.TYPE_O_2;
                            }

                            if (hybridizationFromOrders(neighOrders) == 4) {
                                type = DreidingParms.TYPE_O_R;
                            }

                            if (hybridizationFromOrders(neighOrders) == 1) {
                                type = DreidingParms.TYPE_O_1;
                            }

                            break;
                        }

            case 9: { //Fluorine
                            type = DreidingParms.TYPE_F;

                            break;
                        }

            case 11: { //Sodium
                            type = DreidingParms.TYPE_NA;

                            break;
                        }

            case 13: { //Aluminium
                            type = selectByValence(
                                DreidingParms.TYPE_AL3, DreidingParms.TYPE_AL_NON,
                                neighbors.length, 5);

                            break;
                        }

            case 14: { //Silicon
                            type = selectByValence(DreidingParms.TYPE_SI3,
                                    DreidingParms.TYPE_SI_NON,
                                    neighbors.length, 5);

                            break;
                        }

            case 15: { //Phosphorus
                            type = selectByValence(DreidingParms.TYPE_P_3,
                                    DreidingParms.TYPE_P_NON,
                                    neighbors.length, 5);

                            break;
                        }

            case 16: { //Sulfur
                            type = selectByValence(DreidingParms.TYPE_S_3,
                                    DreidingParms.TYPE_S_NON,
                                    neighbors.length, 5);

                            break;
                        }

            case 17: { //Chlorine
                            type = DreidingParms.TYPE_CL;

                            break;
                        }

            case 20: { //Calcium
                            type = DreidingParms.TYPE_CA;
                            break;
                        }

            case 26: { //Iron
                            type = selectByValence(DreidingParms.TYPE_FE,
                                    DreidingParms.TYPE_FE_NON,
                                    neighbors.length, 5);

                            break;
                        }

            case 30: { //Zinc
                            type = selectByValence(DreidingParms.TYPE_ZN,
                                    DreidingParms.TYPE_ZN_NON,
                                    neighbors.length, 5);

                            break;
                        }

            case 31: { //Gallium
                            type = selectByValence(DreidingParms.TYPE_GA3,
                                    DreidingParms.TYPE_GA_NON,
                                    neighbors.length, 5);

                            break;
                        }

            case 32: { //Germanium
                            type = selectByValence(DreidingParms.TYPE_GE3,
                                    DreidingParms.TYPE_GE_NON,
                                    neighbors.length, 5);

                            break;
                        }

            case 33: { //Arsenic
                            type = selectByValence(DreidingParms.TYPE_AS3,
                                    DreidingParms.TYPE_AS_NON,
                                    neighbors.length, 5);

                            break;
                        }

            case 34: { //Selenium
                            type = selectByValence(DreidingParms.TYPE_SE3,
                                    DreidingParms.TYPE_SE_NON,
                                    neighbors.length, 5);

                            break;
                        }

            case 35: { //Bromine
                            type = DreidingParms.TYPE_BR;

                            break;
                        }

            case 49: { //Indium
                            type = selectByValence(DreidingParms.TYPE_IN3,
                                    DreidingParms.TYPE_IN_NON,
                                    neighbors.length, 5);

                            break;
                        }

            case 50: { //Tin
                            type = selectByValence(DreidingParms.TYPE_SN3,
                                    DreidingParms.TYPE_SN_NON,
                                    neighbors.length, 5);

                            break;
                        }

            case 51: { //Antimony
                            type = selectByValence(DreidingParms.TYPE_SB3,
                                    DreidingParms.TYPE_SB_NON,
                                    neighbors.length, 5);

                            break;
                        }

            case 52: { //Tellurium
                            type = selectByValence(DreidingParms.TYPE_TE3,
                                    DreidingParms.TYPE_TE_NON,
                                    neighbors.length, 5);

                            break;
                        }

            case 53: { //Iodine
                            type = DreidingParms.TYPE_I;

                            break;
                        }

            default:
                break;
            }

            return type;
        }

        public static int[] atomTypes(final int[] atomicNumbers, final int[][] neighbourTable,
                final int[][] orderTable) {
            // Applies atomType to each atom in index order, giving one type per atom.
            final int natom = atomicNumbers.length;
            final int[] atomType = new int[natom];

            for (int i = 0; i < natom; i++) {
                atomType[i] = atomType(atomicNumbers, neighbourTable, orderTable, i);
            }

            return atomType;
        }

        /**
         * Prints one row per type to standard output: index, name, bond radius, equilibrium angle,
         * van der Waals radius and depth. Extra spaces are added when a trimmed field has a given
         * length so the columns line up.
         */
        public static void printTable() {
            NumberFormat format = new DecimalFormat("000.000");
            NumberFormat format2 = new DecimalFormat("0.000");

            // print out types, radius, energy min
            System.out.println("  No   |Type| Bond | Angle |vdWr0|vdwD0|");
            System.out.println("------------------------------------------------");

            for (int n = 0; n < TYPE_COUNT; n++) {
                System.out.println(trimNumber(format.format(
                        (double) n)) + "|" + typeNames[n] + (typeNames[n].length() == 3 ? " |" : "|") +
                    trimNumber(format2.format(bondRadius[n])) +
                    (trimNumber(format2.format(bondRadius[n])).length() == 5 ? " |" : "|") +
                    trimNumber(format2.format(equilibriumAngle[n])) +
                    (trimNumber(format2.format(equilibriumAngle[n])).length() == 6 ? " |" : "|") +
                    trimNumber(format2.format(vdwRadius[n])) +
                    (trimNumber(format2.format(vdwRadius[n])).length() == 6 ? " |" : "|") +
                    trimNumber(format2.format(vdwDepth[n])) + "| ");
            }
        }

        // replaces leading and trailing zeros with spaces
        public static String trimNumber(String numbers) {
            // Turns leading zeros into spaces, except one directly before the point. If a point
            // exists, trailing zeros become spaces, and so does a point left at the end. "005.500"
            // becomes "  5.5  " and "000.000" becomes "  0    ".
            if (numbers.length() > 0) {
                boolean flag = true;
                int i = 0;
                char[] strChar = numbers.toCharArray();

                while (flag) {
                    if (i >= strChar.length) {
                        flag = false;

                        continue;
                    } else if (strChar[i] != '0') {
                        flag = false;
                        i++;

                        continue;
                    } else {
                        if ((i < strChar.length - 1) && (strChar[i + 1] != '.')) {
                            strChar[i] = ' ';
                        }
                    }

                    i++;
                }

                boolean digitFound = false;
                i = 0;

                while ((i < strChar.length) && !digitFound) {
                    digitFound = strChar[i] == '.';
                    i++;
                }

                if (digitFound) {
                    i = strChar.length - 1;
                    flag = true;

                    // Scans back from the last character and stops before index 0, so the first
                    // character is never cleared by this pass.
                    while (flag) {
                        if (i <= 0) {
                            flag = false;
                        } else if (strChar[i] == '0') {
                            strChar[i] = ' ';
                        } else {
                            flag = false;

                            if (strChar[i] == '.') {
                                strChar[i] = ' ';
                            }
                        }

                        i--;
                    }
                }

                return String.valueOf(strChar);
            } else {
                return numbers;
            }
        }
    }
}
