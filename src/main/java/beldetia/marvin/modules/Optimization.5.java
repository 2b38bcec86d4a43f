package beldetia.marvin.modules;

class Optimization {

    static final int FLAG_ONE = 1;
    boolean verbose = true;
    boolean enabled = true;
    double[] values;

    /**
     * Sorting works only through indices: isGreater compares the elements at two positions and
     * swap exchanges them. The data can therefore live in any structure.
     */
    public interface Sortable {
        boolean isGreater(int first, int second);

        void swap(int first, int second);
    }

    /**
     * Labels are read at print time, so they show the order after the swaps made so far.
     */
    public interface SortableGetter {
        String getLabel(int index);
    }

    /**
     * sort calls these in this order for each call: onCompare and onPivotSet on entry, and onMove
     * after each swap, followed by onPivotSet when the swap moved the pivot. Then onExchange when
     * partitioning ends, onBeforeRecurse and onAfterRecurse around each recursive call, and onDone
     * last. onCompare fires once per call, not once per comparison.
     */
    public interface SortableCallback {
        void onCompare(int left, int right);

        void onPivotSet(int pivot);

        void onMove(int from, int to);

        void onExchange(int left, int right);

        void onBeforeRecurse(int left, int right);

        void onAfterRecurse(int left, int right);

        void onDone(int left, int right);
    }

    /**
     * Updates the elements (row1, col1) and (row2, col2) in place. Each element sits at offset +
     * row * cols + col in the flat data array.
     */
    static void applyRotation(
        Matrix matrix,
        int row1, int col1,
        int row2, int col2,
        double cosTheta, double sinTheta)
    {
        // Both old values are read before either is written, because each new value depends on
        // both old ones. With sinTheta 0 both elements stay unchanged, whatever cosTheta is.
        double va = matrix.data[matrix.offset + row1 * matrix.cols + col1];
        double vb = matrix.data[matrix.offset + row2 * matrix.cols + col2];
        matrix.data[matrix.offset + row1 * matrix.cols + col1] = va - sinTheta * (vb + va * cosTheta);
        matrix.data[matrix.offset + row2 * matrix.cols + col2] = vb + sinTheta * (va - vb * cosTheta);
    }

    /**
     * Returns a new three-element array.
     */
    static double[] crossProduct(double[] v, int vOffset, double[] w, int wOffset) {
        return crossProduct(v, vOffset, w, wOffset, null, 0);
    }

    /**
     * Always writes three components, so v, w and u need three entries from their offsets.
     * Example: v = (1, 0, 0) and w = (0, 1, 0) give (0, 0, 1). u may be v or w at the same offset.
     */
    static double[] crossProduct(double[] v, int vOffset, double[] w, int wOffset, double[] u, int uOffset) {
        double[] result = u;
        int resultOffset = uOffset;
        boolean needCopy = false;
        // when the output overlaps an input, compute into a temporary and copy it back afterwards
        if (u == null ||
            u == v && uOffset == vOffset ||
            u == w && uOffset == wOffset) {
            // needCopy is true only when u aliases an input. For a null u the new array is itself
            // the result, so nothing is copied.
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

    /**
     * A range with left >= right counts as sorted. Equal neighbours are accepted, because only
     * isGreater is tested.
     */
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

    /**
     * Recursive quicksort over the inclusive range [left, right] that sees the data only through
     * Sortable indices. A one-element range returns after a single pass with no swap. Recursion
     * depth grows with badly split ranges.
     */
    public static void sort(int left, int right, Sortable sortable, SortableCallback callback) {
        int i = left;
        int j = right;
        int pivot = (i + j) / 2;
        if (callback != null) {
            callback.onCompare(left, right);
            callback.onPivotSet(pivot);
        }
        while (true) {
            // isGreater must be strict. The scans stop at the pivot only because isGreater(pivot,
            // pivot) is false, and that keeps i and j inside [left, right].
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
                    // swap moved the pivot element, so the pivot index has to follow it to its new
                    // slot. Otherwise the later scans would compare against whatever element
                    // landed at the old index.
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
                // Both cursors step past an exchanged pair, and also past i == j, so i > j is
                // eventually reached and the loop ends.
                i++;
                j--;
            }
            if (i > j) {
                if (callback != null) {
                    callback.onExchange(left, right);
                }
                // Ranges with fewer than two elements are not sorted further.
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

    /**
     * Prints a table of quicksort steps when printout is enabled and labels are available.
     * Otherwise it sorts without a trace. The order produced is the same either way.
     */
    public static void sortWithTrace(int left, int right, Sortable sortable, Clean3D.debugPrintout printout, final SortableGetter getter) {
        if (printout == null || !printout.enabled || getter == null) {
            sort(left, right, sortable);
            return;
        }
        printout.openTable();
        // One header column plus one column per element: left 0 and right 4 give 6 columns.
        printout.printBoldColSpanCell(right - left + 2, "Detailed quicksort trace");
        sort(left, right, sortable,
            new SortableCallback() {
                private final Clean3D.debugPrintout out;
                private final int base;
                private final SortableGetter labels;

                {
                    out = printout;
                    // The callback methods have their own left and right parameters, which hide
                    // the outer ones. The outer left is therefore kept as base, so every row is
                    // padded from the first column of the whole range.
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
                    // Ordering the two indices prints the cells left to right. Equal indices print
                    // a single cell.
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

                // Recursion prints no row of its own; the nested call's Invoked row shows it.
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

        /**
         * This field is static, so all instances share it. computeJacobian and computeDerivatives
         * check it on every call.
         */
        public static Clean3D.debugPrintout debugOutput = null;

        public int maxCycles = 40;
        public int cycle = -1;
        public double convergenceLimit = 1E-6;
        public double maxStep = 0.2;

        /*package*/ double computeCoordinate(int dimension, double[] coords, int[] spec) {
            // Returns the current value of one internal coordinate described by spec. coords holds
            // dimension values per atom.
            int count = 0;
            int count1 = 0;
            int count2 = 0;
            int shift = 0;
            // The low four bits select the coordinate type. Higher bits such as 0x10, which
            // computeDerivatives tests, are flags and are masked off here. spec[1] onward are atom
            // indices, scaled by dimension to offsets into the flat coords array.
            int type = spec[INDEX_FIRST] & 15;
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
                // The clamp keeps rounding from pushing the dot product of unit vectors past ±1,
                // where acos would return NaN.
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
                // Cross products use three components, so the angle and dihedral cases assume
                // dimension 3.
                double[] n1 = normalizedCopy(dimension, crossProduct(r1, 0, r2, 0), 0, null);
                double[] n2 = normalizedCopy(dimension, crossProduct(r2, 0, r3, 0), 0, null);
                result = Math.acos(Math.max(-1, Math.min(1, dot(dimension, n1, 0, n2, 0))));
                double[] rr = crossProduct(n1, 0, n2, 0);
                // acos alone gives only 0 to π. The sign of r2 · (n1 × n2) sets the sign, so the
                // result lies in [-π, π].
                if (dot(dimension, r2, 0, rr, 0) > 0) {
                    result *= -1;
                }
                break;
            // Types other than 0 to 4 and 8 yield 0.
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
            // A given result is reused and must hold internalCount entries. The same array is
            // returned.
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
            // This is the limit, in radians, on the dihedral change requested in one call. Other
            // coordinate types are not limited.
            double maxTorsionDelta = 0.05;
            if (result == null) {
                result = new double[internalCount];
            }
            for (int k = 0; k < internalCount; k++) {
                // Differences are target minus current, in the units computeCoordinate returns:
                // length for type 3, radians for types 4 and 8.
                result[k] = targets[k] - computeCoordinate(dimension, coords, specs[k]);
                if (specs[k][INDEX_FIRST] == 8) {
                    // wrap dihedral differences into [-pi, pi] and limit the step
                    while (result[k] > Math.PI) {
                        result[k] -= Math.PI * 2;
                    }
                    while (result[k] < -Math.PI) {
                        result[k] += Math.PI * 2;
                    }
                    // Example: target 3.0 and current -3.0 give 6.0, which wraps to 6.0 - 2π ≈
                    // -0.283 and is then clamped to -0.05. A dihedral therefore moves at most 0.05
                    // rad per call.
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
            // Builds a dimension-by-dofCount matrix whose column j holds the derivative of
            // internal coordinate j with respect to the position of atom atomIndex. Only dimension
            // 3 is handled. For any other dimension null is returned and result is not touched.
            boolean verbose = debugOutput != null;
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
            // Holds four blocks of dimension entries, one for each atom a term can involve. Block
            // k belongs to the atom in specs[internal][k + 1]. It is cleared for every term.
            double[] scratchD = new double[4 * dimension];
            int count = 0;
            int count1 = 0;
            int count2 = 0;
            int shift = 0;

            for (int internal = 0; internal < dofCount; internal++) {
                fillZero(scratchD.length, scratchD, 0);
                int type = specs[internal][INDEX_FIRST] & 15;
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
                    // a and b must not be parallel, or the normal n has no direction.
                    double[] n = normalizedCopy(dimension, crossProduct(a, 0, b, 0), 0, null);
                    double[] ra = crossProduct(a, 0, n, 0);
                    scale(dimension, ra, 0, (-1.0) / aa, ra, 0);
                    add(dimension, scratchD, 0, ra, 0, scratchD, 0);
                    subtract(dimension, scratchD, dimension, ra, 0, scratchD, dimension);
                    double[] rc = crossProduct(n, 0, b, 0);
                    scale(dimension, rc, 0, (-1.0) / bb, rc, 0);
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
                    scale(dimension, b1, 0, 1.0 / l1, b1, 0);
                    scale(dimension, b2, 0, 1.0 / l2, b2, 0);
                    scale(dimension, b3, 0, 1.0 / l3, b3, 0);
                    double b1b2 = dot(dimension, b1, 0, b2, 0);
                    // den21 and den34 are the squared sines of the angles between consecutive unit
                    // bond vectors; a cosine of 0.5 gives 0.75. Collinear consecutive bonds make
                    // them zero and the coefficients infinite. Coincident atoms make l1, l2 or l3
                    // zero.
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
                    // Columns of terms that do not involve atomIndex are not written, so a reused
                    // result keeps their earlier values.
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
            // Fills jacobian in place, one row per derivative term and 3 * atomCount columns, and
            // returns rightSide. When no right side is built, the return is the rightSide passed
            // in, which may be null. Otherwise it is a matrix holding the rows of the flagged
            // terms. Only dimension 3 is handled: for any other dimension, or a null jacobian,
            // null is returned before jacobian is changed.
            boolean verbose = debugOutput != null;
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
                // The whole row is zeroed first, so only the atoms named in the term get nonzero
                // entries.
                fillZero(dofCount, jacobian.data, row);
                int type = derivativeTerms[internal][0] & 15;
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
                    // a and b must not be parallel, or the normal n has no direction.
                    double[] n = normalizedCopy(dimension, crossProduct(a, 0, b, 0), 0, null);
                    double[] ra = crossProduct(a, 0, n, 0);
                    scale(dimension, ra, 0, (-1.0) / aa, ra, 0);
                    add(dimension, scratch, 0, ra, 0, scratch, 0);
                    subtract(dimension, scratch, dimension, ra, 0, scratch, dimension);
                    double[] rc = crossProduct(n, 0, b, 0);
                    scale(dimension, rc, 0, (-1.0) / bb, rc, 0);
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
                    scale(dimension, b1, 0, 1.0 / l1, b1, 0);
                    scale(dimension, b2, 0, 1.0 / l2, b2, 0);
                    scale(dimension, b3, 0, 1.0 / l3, b3, 0);
                    double b1b2 = dot(dimension, b1, 0, b2, 0);
                    // den21 and den34 have the same meaning as in computeJacobian. Collinear
                    // consecutive bonds or coincident atoms make the coefficients below infinite.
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
                    // Each atom's block goes to its own column offset, the atom index times
                    // dimension.
                    copy(dimension, scratch, k * dimension, jacobian.data, row + derivativeTerms[internal][k + 1] * dimension);
                }
            }
            boolean anyFlag = false;
            // When no row carries the 0x10 flag, no right side is built and no matrix is
            // allocated.
            if (includeRightSide) {
                for (int row = 0; row < basisCount; row++) {
                    // 0x10 lies above the four type bits masked with 15, so any term type can
                    // carry the flag.
                    if ((0x10 & derivativeTerms[row][INDEX_FIRST]) == 16) {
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
                    if ((0x10 & derivativeTerms[internal][0]) == 16) {
                        int row = jacobian.offset + jacobian.rowOffset(internal);
                        rightSide.setRow(internal, jacobian.data, row);
                    }
                }
            }
            return rightSide;
        }

    }

}
