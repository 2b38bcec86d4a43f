/*
 * Computes where new substituents of an atom go. getBranchAngles gives 2D angles inside the widest
 * empty sector between the existing bonds. getBranchPoints gives 3D points along the tetrahedral
 * directions left free by up to three neighbours. Both read neighbour positions through getLigand
 * relative to the atom, and the 3D path builds its directions from the small vector helpers at the
 * end.
 */
package beldetia.marvin.modules;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

/**
 * Positions for new substituents around an atom, away from its existing
 * neighbours.
 */
class AtomBranchCoords {

    /**
     * Directions for new atoms in 2D: new atom i (1..count) goes at angle
     * start + i*step, which spreads them evenly over the largest free angle
     * between the existing bonds (the full circle without bonds).
     *
     * @return {start, step} in radians
     */
    static double[] getBranchAngles(MolAtom a, int count) {
        // Without bonds the new atoms spread over the full circle; count 3 gives step 2π/3,
        // placing them at 120°, 240° and 360°.
        int n = a.getBondCount();
        if (n == 0) {
            return new double[] {0, 2 * Math.PI / count};
        }
        double[] ang = new double[n];
        for (int i = 0; i < n; i++) {
            MolAtom b = (MolAtom)a.getLigand(i);
            ang[i] = Math.atan2(b.getY() - a.getY(), b.getX() - a.getX());
        }
        java.util.Arrays.sort(ang);
        // The search starts from the wrap-around gap, from the largest angle round to the smallest
        // plus 2π. With one neighbour at 0 the gap is 2π, so two new atoms get step 2π/3 and land
        // at 120° and 240°.
        double start = ang[n - 1];
        double gap = ang[0] + 2 * Math.PI - ang[n - 1];
        for (int i = 1; i < n; i++) {
            if (ang[i] - ang[i - 1] > gap) {
                gap = ang[i] - ang[i - 1];
                start = ang[i - 1];
            }
        }
        // Dividing by count+1 keeps every new atom off both bonds that bound the gap.
        return new double[] {start, gap / (count + 1)};
    }

    /**
     * Positions for new atoms in 3D at the given bond length, in the
     * tetrahedral directions left free by the existing neighbours.
     */
    static DPoint3[] getBranchPoints(MolAtom a, int count, double bondLen) {
        int n = a.getBondCount();
        // Only the first three neighbours shape the directions.
        double[][] u = new double[Math.min(n, 3)][];
        for (int i = 0; i < u.length; i++) {
            MolAtom b = (MolAtom)a.getLigand(i);
            u[i] = unit(new double[] {b.getX() - a.getX(), b.getY() - a.getY(), b.getZ() - a.getZ()});
        }
        double[][] d;
        if (u.length == 0) {
            double s = 1 / Math.sqrt(3);
            d = new double[][] {{s, s, s}, {s, -s, -s}, {-s, s, -s}, {-s, -s, s}};
        } else if (u.length == 1) {
            // Three directions at cos -1/3 (about 109.47°) from the neighbour, 120° apart around
            // it; v and w span the plane perpendicular to u[0].
            double[] v = perpendicular(u[0]);
            double[] w = cross(u[0], v);
            double c = -1.0 / 3, s = Math.sqrt(8.0 / 9);
            d = new double[3][];
            for (int k = 0; k < 3; k++) {
                double phi = k * 2 * Math.PI / 3;
                d[k] = new double[3];
                for (int j = 0; j < 3; j++) {
                    d[k][j] = c * u[0][j] + s * (Math.cos(phi) * v[j] + Math.sin(phi) * w[j]);
                }
            }
        } else if (u.length == 2) {
            // The bisector points away from both neighbours; the two new directions lie half the
            // tetrahedral angle to either side of it, in the plane of b and the normal p.
            double[] b = unit(new double[] {-(u[0][0] + u[1][0]), -(u[0][1] + u[1][1]), -(u[0][2] + u[1][2])});
            double[] p = unit(cross(u[0], u[1]));
            // Opposite neighbours sum to a zero vector, which unit leaves at length 0, so a
            // perpendicular replaces it.
            if (len(b) == 0) {
                b = perpendicular(u[0]);
            }
            if (len(p) == 0) {
                p = unit(cross(u[0], b));
            }
            double half = Math.toRadians(109.47 / 2);
            d = new double[2][3];
            for (int j = 0; j < 3; j++) {
                d[0][j] = Math.cos(half) * b[j] + Math.sin(half) * p[j];
                d[1][j] = Math.cos(half) * b[j] - Math.sin(half) * p[j];
            }
        } else {
            // Points opposite the sum of the three neighbours, falling back to the normal of the
            // first two.
            double[] b = unit(new double[] {-(u[0][0] + u[1][0] + u[2][0]),
                -(u[0][1] + u[1][1] + u[2][1]), -(u[0][2] + u[1][2] + u[2][2])});
            if (len(b) == 0) {
                b = unit(cross(u[0], u[1]));
            }
            d = new double[][] {b};
        }
        DPoint3[] pts = new DPoint3[count];
        for (int i = 0; i < count; i++) {
            // With more atoms than free directions the directions repeat cyclically, so positions
            // can coincide.
            double[] dir = d[i % d.length];
            pts[i] = new DPoint3(a.getX() + bondLen * dir[0], a.getY() + bondLen * dir[1],
                                 a.getZ() + bondLen * dir[2]);
        }
        return pts;
    }

    private static double len(double[] v) {
        return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    private static double[] unit(double[] v) {
        double l = len(v);
        // A zero vector comes back unchanged, which the len checks above rely on.
        return l == 0 ? v : new double[] {v[0] / l, v[1] / l, v[2] / l};
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2],
                             a[0] * b[1] - a[1] * b[0]};
    }

    /**
     * A unit vector perpendicular to the given unit vector.
     */
    private static double[] perpendicular(double[] v) {
        // Crossing with the x axis unless v lies nearly along it keeps the cross product away from
        // zero.
        double[] e = Math.abs(v[0]) < 0.9 ? new double[] {1, 0, 0} : new double[] {0, 1, 0};
        return unit(cross(v, e));
    }
}
