package beldetia.marvin.modules;

import java.util.BitSet;

class Optimization
{
    static Clean3D.debugPrintout debug;
    boolean vb = true;
    boolean debugprint = true;
    private int maxiter = 100;
    double[] x2;
    double[] x0 = null;
    BitSet fixmask = null;
    FunctionOptimization prob = null;
    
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
            // Keeps diagonal(0,0) + lambda at least 0.001 when absEigen is false, so that term of
            // the step cannot change sign or blow up. With absEigen the eigenvalues are used as
            // absolute values and the range starts at 0.
            minlambda = Math.max(0.0, -matrix.diagonal.get(0, 0) + 0.001);
            maxlambda = 1000.0 - matrix.diagonal.get(0, 0);
        }
        if (adjustLambda) {
            lambda = Math.min(Math.max(minlambda, lambda), maxlambda);
        }
        if (pinp == null) {
            pinp = new double[ginp.length];
        }
        final double accch = 1.0E-7;
        boolean done = false;
        int np = matrix.dimension;
        // The gradient is projected onto the eigenvectors, and delta lives in the same basis.
        double[] gd = multiplyVector(matrix.leftVectors, ginp);
        final double[] delta = new double[matrix.dimension];
        double lastlambda = lambda;
        double prevlambda = lambda;
        double madd = 0.0;
        final double accls = 1.0E-4;
        for (int iter = 0; iter < NITS && !done; ++iter) {
            for (int i = 0; i < np; ++i) {
                double eigen = matrix.diagonal.get(i, i);
                if (absEigen) {
                    eigen = Math.abs(eigen);
                }
                double denom = eigen + lambda;
                double inv;
                // A denominator within 1e-7 of zero sets that component to 0 instead of dividing
                // by it.
                if (Math.abs(denom) <= accch) {
                    inv = 0.0;
                }
                else {
                    inv = 1.0 / denom;
                }
                // The step is built in the eigenvector basis. For example, eigenvalue 2, lambda 0
                // and gd 4 give -2.
                delta[i] = -gd[i] * inv;
            }
            if (adjustLambda) {
                double ala = -dot(np, delta, 0, gd, 0);
                if (maxStep > 0.0) {
                    // Raises lambda when the root-mean-square step exceeds maxStep. For example,
                    // lastlambda 1, RMS step 0.5 and maxStep 0.25 give at least 2. A maxStep of 0
                    // or less turns this bound off.
                    ala = Math.max(ala, lastlambda * Math.sqrt(dot(np, delta, 0, delta, 0) / np) / maxStep);
                }
                double target = Math.min(Math.max(minlambda, ala), maxlambda);
                // damp the update when the target lambda stops moving
                if (!(Math.abs(target) <= accch) && Math.abs((target - prevlambda) / target) <= accls) {
                    // Each stall multiplies the damping by about 0.707, so two stalls halve the
                    // update.
                    damp *= Math.sqrt(2.0) / 2.0;
                }
                double step = target - lastlambda;
                lambda = lastlambda + damp * step;
                prevlambda = lastlambda;
                lastlambda = lambda;
                // Ends once lambda is near zero or the undamped change is within 1e-4 of lambda.
                // Otherwise the loop stops after NITS passes and keeps the last delta.
                done = Math.abs(lambda) <= accch;
                if (!done) {
                    done = Math.abs(step / lambda) <= accls;
                }
            }
            else {
                done = true;
            }
        }
        if (matrix.rightVectors.rows != matrix.dimension) {}
        // delta is mapped back through rightVectors into pinp. pinp is allocated when null and
        // otherwise overwritten in place.
        applyVectorInto(matrix.rightVectors, delta, 0, pinp, 0);
        return pinp;
    }
    
    double dotProduct(final double[] v1, final double[] v2) {
        final int l1 = v1.length;
        final int l2 = v2.length;
        double ret = 0.0;
        // Only the common prefix is summed, so arrays of unequal length never throw.
        final int lm = (l1 < l2) ? l1 : l2;
        for (int i = 0; i < lm; ++i) {
            ret += v1[i] * v2[i];
        }
        return ret;
    }
    
    double lspline(final double[] x, final double[] bledfk) {
        final double accuracy = 2.0E-4;
        final double startpar = 0.0;
        final int ln = x.length;
        final double[] nx = new double[ln];
        final double[] nb = new double[ln];
        for (int i = 0; i < ln; ++i) {
            // The copies keep the search from moving x and bledfk before the step is known.
            nx[i] = x[i];
            nb[i] = bledfk[i];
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
            // bledfk becomes the step actually taken, prob[0] times the direction, and x advances
            // by it.
            bledfk[i] *= prob[0];
            x[i] += bledfk[i];
        }
        return ret;
    }
    
    double measureFunction(final double alpha, final double[] gd, final double[] dir) {
        final int i = gd.length;
        final double[] gg = new double[i];
        for (int u = 0; u < i; ++u) {
            // Evaluates at gd + alpha*dir. For example, alpha 0.5, gd 1 and dir 4 give 3.
            gg[u] = gd[u] + alpha * dir[u];
        }
        return this.value(gg);
    }
    
    double valueonpoint(final double x, final double[] gd) {
        return this.prob.evaluateAlong(x, gd);
    }
    
    void mnbrak2(final double[] ax, final double[] ay, final double[] gd, final double[] gb) {
        final double GOLD = 1.618034;
        final int NITS = 100;
        final double TINY = 1.0E-20;
        double dum = 0.0;
        ay[0] = this.measureFunction(ax[0], gd, gb);
        ay[1] = this.measureFunction(ax[1], gd, gb);
        // This is a single golden extension, not a search. With ax 0 and 1 the third point is
        // 2.618, and the triple is not checked to bracket a minimum.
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
    
    /**
     * Brent minimization of measureFunction(t, gb, ge). bObj holds the bracket, with its middle
     * entry as the start point. rObj[1] is read as the relative tolerance and rObj[0] receives the
     * minimizing t. The value there is returned.
     */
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
        for (int jpt = 0; jpt < this.maxiter; ++jpt) {
            final double xm = 0.5 * (a + b);
            // With rObj[1] at 2e-4 and x at 1 the tolerance is about 2e-4. The 1e-10 floor keeps
            // it positive at x = 0.
            final double tol1 = rObj[1] * Math.abs(x) + ZERO;
            final double tol2 = 2.0 * tol1;
            // Stops once x is within 2*tol1 of both ends of [a, b].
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
                // The parabolic step is rejected if it is not under half the step before last, or
                // if it would leave (a, b). A golden-section step of 0.381966 of the larger part
                // is taken instead.
                if (Math.abs(p) >= Math.abs(0.5 * q * etemp) || p <= q * (a - x) || p >= q * (b - x)) {
                    d = CGOLD * (e = ((x >= xm) ? (a - x) : (b - x)));
                }
                else {
                    d = p / q;
                    final double u = x + d;
                    if (u - a < tol2 || b - u < tol2) {
                        // A trial point within tol2 of either end is replaced by a tol1 step
                        // toward the midpoint.
                        d = copySign(tol1, xm - x);
                    }
                }
            }
            else {
                d = CGOLD * (e = ((x >= xm) ? (a - x) : (b - x)));
            }
            // Never evaluates closer than tol1 to x, so repeated points cannot stall the parabola.
            final double u = (Math.abs(d) >= tol1) ? (x + d) : (x + copySign(tol1, d));
            final double fu = this.measureFunction(u, gb, ge);
            if (fu <= fx) {
                if (u >= x) {
                    a = x;
                }
                else {
                    b = x;
                }
                // x is the best point, w the second best and v the previous w. The parabola is
                // fitted through these three.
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
        if (this.vb) {
            Optimization.debug.println("Iteration limit reached in brent");
        }
        return fx;
    }
    
    /**
     * Same Brent search as rbrent2, but values come from prob.evaluateAlong with xorig, so prob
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
        for (int i = 0; i < this.maxiter; ++i) {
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
        if (this.vb) {
            Optimization.debug.println("Iteration limit reached in brent");
        }
        return fx;
    }
    
    double lsplineddong(final double[] x, final double[] bledfk) {
        final double accuracy = 2.0E-4;
        final double startpar = 0.0;
        final int ln = x.length;
        final double[] nx = new double[ln];
        final double[] nb = new double[ln];
        for (int i = 0; i < ln; ++i) {
            nx[i] = x[i];
            nb[i] = bledfk[i];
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
            bledfk[i] *= prob[0];
            x[i] += bledfk[i];
        }
        return ret;
    }
    
    /**
     * x and bledfk are left unchanged. result[1] is overwritten with 2e-4 as the tolerance, and
     * result[0] receives the step.
     */
    double lineSearchDbrent(final double[] x, final double[] bledfk, final double[] result) {
        final double accuracy = 2.0E-4;
        final double startpar = 0.0;
        final int ln = x.length;
        final double[] nx = new double[ln];
        final double[] nb = new double[ln];
        for (int i = 0; i < ln; ++i) {
            nx[i] = x[i];
            nb[i] = bledfk[i];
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
     * The length comes from x0, so x0 must be set and forig must be at least that long.
     */
    double lineSearchDebug(final double[] forig, final double[] result) {
        final double accuracy = 2.0E-4;
        final double startpar = 0.0;
        final int ln = x0.length;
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
        final double ret = this.dbrent3(ax, result, nx);
        if (Optimization.debug.isEnabled()) {
            // sample the function and its derivative over the bracket
            final double db = (ax[2] - ax[0]) / 20.0;
            for (int j = 0; j < 21; ++j) {
                lambdas[j] = ax[0] + j * db;
                funcpos[j] = valueonpoint(lambdas[j], nx);
                funcdpos[j] = this.valueAlong(lambdas[j], nx);
            }
            Optimization.debug.println("Step line search:" + result[0]);
            Optimization.debug.printVector(funcpos);
            Optimization.debug.printVector(funcdpos);
            Optimization.debug.printVector(lambdas);
            return ret;
        }
        return ret;
    }
    
    /**
     * Derivative-based Brent search. It takes secant steps from the derivatives at x, w and v, and
     * falls back to bisection toward the downhill side.
     */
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
        double dx = this.directionalDerivative(x, gd, dir);
        double dv = dx;
        double dw = dx;
        for (int iteration = 0; iteration < this.maxiter; ++iteration) {
            final double xm = 0.5 * (a + b);
            final double tol1 = rObj[1] * Math.abs(x) + ZERO;
            final double tol2 = 2.0 * tol1;
            // Also ends when b - x is under 5% of b. For example, b = 2.618 stops for any x above
            // about 2.487.
            if (Math.abs(x - xm) <= tol2 - 0.5 * (b - a) || b - x < b * 0.05) {
                rObj[0] = x;
                Optimization.debug.println("Dbrent #1: " + x + " in " + iteration + " steps.");
                return fx;
            }
            if (Math.abs(e) > tol1) {
                double d2 = 2.0 * (b - a);
                double d3 = d2;
                // Equal derivatives give no secant. d2 then keeps 2*(b-a), which always fails the
                // in-bracket test below.
                if (dw != dx) {
                    d2 = (w - x) * dx / (dx - dw);
                }
                if (dv != dx) {
                    d3 = (v - x) * dx / (dx - dv);
                }
                final double u2 = x + d2;
                final double u3 = x + d3;
                // A secant step is usable only if it lands inside (a, b) and is opposite in sign
                // to dx, that is, downhill.
                final boolean ok1 = (a - u2) * (u2 - b) > 0.0 && dx * d2 <= 0.0;
                final boolean ok2 = (a - u3) * (u3 - b) > 0.0 && dx * d3 <= 0.0;
                final double olde = e;
                e = d;
                if (!ok1 && !ok2) {
                    // Bisects into the half that the derivative points downhill to.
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
                    // A secant step must be smaller than half the step before last; otherwise
                    // bisection is used.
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
                // At the minimal step, a rise in value means no further progress, so x is
                // returned.
                if (fu > fx) {
                    rObj[0] = x;
                    Optimization.debug.println("Dbrent #2: " + x + " in " + iteration + " steps.");
                    return fx;
                }
            }
            final double du = this.directionalDerivative(u, gd, dir);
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
        // On reaching maxiter, rObj[0] keeps its entry value and 0.0 is returned rather than a
        // function value.
        if (this.vb) {
            Optimization.debug.println("Iteration limit reached in dbrent");
        }
        return 0.0;
    }
}
