/*
 * Computes molecular polarizability from the 3D coordinates of the molecule given to setMolecule.
 * calculate builds a 3N by 3N matrix with inverse atomic polarizabilities in the diagonal blocks
 * and damped dipole tensors in the off-diagonal blocks. It inverts that matrix with invert and
 * sums the 3 by 3 blocks of the inverse into a molecular tensor. The results stay NaN whenever
 * hasError is true, that is for an empty or non-3D molecule, an unparametrized element, implicit
 * hydrogens, coincident atoms or a singular matrix.
 */
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Molecular polarizability (cubic angstroms) from 3D coordinates with Thole's
 * interacting induced dipole model: atomic polarizabilities coupled by dipole
 * field tensors damped by the linear charge distribution (B. T. Thole, Chem.
 * Phys. 1981, 59, 341: a = 1.662; H 0.514, C 1.405, N 1.105, O 0.862).
 * Hydrogens must be explicit atoms; other elements are not parametrized.
 */
public class TholePolarizability {

    private static final double SCREENING = 1.662;

    private Molecule molecule = null;
    /**
     * NaN until a calculate call succeeds, and reset to NaN at the start of each call.
     */
    private double polarizability = Double.NaN;
    private double[] tensor = new double[] {Double.NaN, Double.NaN, Double.NaN};
    private boolean error = false;

    public TholePolarizability() {
    }

    public void setMolecule(Molecule mol) {
        this.molecule = mol;
    }

    /**
     * NaN marks an element without a parameter, and calculate turns it into an error.
     */
    private static double atomicPolarizability(int atno) {
        switch (atno) {
        case 1: return 0.514;
        case 6: return 1.405;
        case 7: return 1.105;
        case 8: return 0.862;
        default: return Double.NaN;
        }
    }

    /**
     * Solves the 3N x 3N relay matrix and sums its blocks into the molecular
     * tensor.
     */
    public void calculate() {
        int n = molecule.getAtomCount();
        polarizability = Double.NaN;
        tensor = new double[] {Double.NaN, Double.NaN, Double.NaN};
        error = n == 0 || molecule.getDim() != 3;
        double[] alpha = new double[n];
        for (int i = 0; i < n && !error; i++) {
            MolAtom a = molecule.getAtom(i);
            alpha[i] = atomicPolarizability(a.getAtno());
            // An implicit hydrogen has no coordinates to place in the matrix, so any atom carrying
            // one rejects the molecule.
            error = Double.isNaN(alpha[i]) || a.getImplicitHcount() > 0;
        }
        if (error) {
            return;
        }
        int m = 3 * n;
        double[][] relay = new double[m][m];
        for (int i = 0; i < n; i++) {
            for (int p = 0; p < 3; p++) {
                // Example: a carbon puts 1 / 1.405 ≈ 0.712 on its three diagonal entries.
                relay[3 * i + p][3 * i + p] = 1.0 / alpha[i];
            }
            MolAtom ai = molecule.getAtom(i);
            for (int j = i + 1; j < n; j++) {
                MolAtom aj = molecule.getAtom(j);
                double[] d = {aj.getX() - ai.getX(), aj.getY() - ai.getY(), aj.getZ() - ai.getZ()};
                double r = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
                // Coincident atoms would divide by zero in the 1/r³ and 1/r⁵ terms.
                if (r < 1e-6) {
                    error = true;
                    return;
                }
                // damping of the linear model: v = r / s, s = a (alpha_i alpha_j)^(1/6)
                double s = SCREENING * Math.pow(alpha[i] * alpha[j], 1.0 / 6.0);
                double fe = 1.0;
                double ft = 1.0;
                // At or beyond s the factors stay 1. At v = 1 both formulas also give 1, so the
                // damping joins the undamped form without a jump.
                if (r < s) {
                    double v = r / s;
                    fe = 4 * v * v * v - 3 * v * v * v * v;
                    ft = v * v * v * v;
                }
                double r3 = r * r * r;
                double r5 = r3 * r * r;
                for (int p = 0; p < 3; p++) {
                    for (int q = 0; q < 3; q++) {
                        // Builds the element (fe δpq / r³ − 3 ft dp dq / r⁵). Writing it into both
                        // mirrored blocks keeps the matrix symmetric.
                        double t = (p == q ? fe / r3 : 0.0) - 3.0 * ft * d[p] * d[q] / r5;
                        relay[3 * i + p][3 * j + q] = t;
                        relay[3 * j + q][3 * i + p] = t;
                    }
                }
            }
        }
        double[][] inverse = invert(relay);
        if (inverse == null) {
            error = true;
            return;
        }
        double[][] mol = new double[3][3];
        for (int i = 0; i < m; i++) {
            for (int j = 0; j < m; j++) {
                // i % 3 and j % 3 select the Cartesian components, so every atom-pair block of the
                // inverse is added into one 3 by 3 tensor.
                mol[i % 3][j % 3] += inverse[i][j];
            }
        }
        // Only the diagonal elements are kept; the mean is the trace divided by 3.
        tensor = new double[] {mol[0][0], mol[1][1], mol[2][2]};
        polarizability = (mol[0][0] + mol[1][1] + mol[2][2]) / 3.0;
    }

    /**
     * Gauss-Jordan inversion with partial pivoting; null if singular.
     */
    private static double[][] invert(double[][] a) {
        int n = a.length;
        double[][] w = new double[n][2 * n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(a[i], 0, w[i], 0, n);
            w[i][n + i] = 1.0;
        }
        for (int c = 0; c < n; c++) {
            int piv = c;
            for (int r = c + 1; r < n; r++) {
                if (Math.abs(w[r][c]) > Math.abs(w[piv][c])) {
                    piv = r;
                }
            }
            // A best pivot below 1e-12 in magnitude is treated as singular and makes the method
            // return null.
            if (Math.abs(w[piv][c]) < 1e-12) {
                return null;
            }
            double[] tmp = w[c];
            w[c] = w[piv];
            w[piv] = tmp;
            // The pivot row is scaled to a leading 1, then this column is eliminated from every
            // other row, above and below.
            double f = w[c][c];
            for (int k = 0; k < 2 * n; k++) {
                w[c][k] /= f;
            }
            for (int r = 0; r < n; r++) {
                if (r != c && w[r][c] != 0.0) {
                    double g = w[r][c];
                    for (int k = 0; k < 2 * n; k++) {
                        w[r][k] -= g * w[c][k];
                    }
                }
            }
        }
        double[][] inv = new double[n][n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(w[i], n, inv[i], 0, n);
        }
        return inv;
    }

    public boolean hasError() {
        return error;
    }

    /**
     * Mean molecular polarizability (trace / 3).
     */
    public double getPolarizability() {
        return polarizability;
    }

    /**
     * Diagonal elements xx, yy, zz of the molecular polarizability tensor.
     */
    public double[] getTensor() {
        // Returns the stored array itself. calculate replaces the array rather than refilling it.
        return tensor;
    }
}
