package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Simple Hueckel molecular orbital solver for one conjugated chain of atoms.
 * Orbital energies are E = alpha + x beta; x is reported (in units of beta,
 * bonding orbitals have x &gt; 0), so MOs in ascending energy have descending x.
 * Heteroatoms enter as alpha_X = alpha + h_X beta and beta_CX = k_CX beta with
 * the parameters of Streitwieser (Molecular Orbital Theory for Organic
 * Chemists, 1961, Table 5-3); sulfur from Van-Catledge (J. Org. Chem. 1980,
 * 45, 4801). A bond between two heteroatoms gets k_X k_Y.
 */
public class HMO {

    // h, k and pi electron count of each atom kind
    private static final int CARBON = 0;
    private static final int METHYL = 1;      // hyperconjugating sp3 carbon (heteroatom model)
    private static final int N_ONE = 2;       // pyridine-type N, 1 electron
    private static final int N_TWO = 3;       // pyrrole-/amine-type N, 2 electrons
    private static final int N_PLUS = 4;      // pyridinium-type N+, 1 electron
    private static final int O_ONE = 5;       // carbonyl O, 1 electron
    private static final int O_TWO = 6;       // ether/hydroxyl O, 2 electrons
    private static final int O_PLUS = 7;      // pyrylium-type O+, 1 electron
    private static final int F = 8;
    private static final int CL = 9;
    private static final int BR = 10;
    private static final int B = 11;          // boron, no electron
    private static final int S_ONE = 12;      // thiocarbonyl S, 1 electron
    private static final int S_TWO = 13;      // thiophene/thioether S, 2 electrons

    private static final double[] H_PARAM = {
        0.0, 2.0, 0.5, 1.5, 2.0, 1.0, 2.0, 2.5, 3.0, 2.0, 1.5, -1.0, 0.46, 1.11
    };
    private static final double[] K_PARAM = {
        1.0, 0.7, 1.0, 0.8, 1.0, 1.0, 0.8, 1.0, 0.7, 0.4, 0.3, 0.7, 0.81, 0.69
    };
    private static final int[] ELECTRONS = {
        1, 2, 1, 2, 1, 1, 2, 1, 2, 2, 2, 0, 1, 2
    };

    private static final double DEGENERACY = 1e-8;

    protected Molecule molecule;

    /**
     * Atom index to 1-based row of the Hamiltonian; 0 for atoms outside the
     * chain.
     */
    int[] eigenIndex = new int[0];

    /**
     * 1-based occupation flags: occupied[m] is 1 if the m-th MO (in ascending
     * energy) holds electrons.
     */
    int[] occupied = new int[1];

    private int size = 0;
    private int[] rowAtom = new int[0];
    private double[][] hamiltonian;
    private int electrons = 0;
    private double[] alphas;
    private double[][] coefficients;
    private double[] occupation;
    private boolean solved = false;

    /**
     * Whether the formal charge of a carbon changes its electron count. If
     * not, charged carbons count as radical centres, so the occupied MOs show
     * where their charge goes.
     */
    private boolean useFormalCharges = true;

    private int mode = 1;
    private int parameter = 0;

    public HMO() {
    }

    public HMO(Molecule molecule) {
        this.molecule = molecule;
    }

    public void setUseFormalCharges(boolean useFormalCharges) {
        this.useFormalCharges = useFormalCharges;
    }

    /**
     * Selects ground-state (1) or localisation (2) solves and clears the
     * electron shift of {@link #setParameter}.
     */
    public void prepareSystem(int mode) {
        this.mode = mode;
        this.parameter = 0;
    }

    /**
     * Electron shift of the following localisation solves (mode 2), for a
     * chain from which the attacked atom was removed: w &lt;= 0 leaves w
     * electrons fewer than the remaining atoms provide (cationic complex of
     * an electrophilic attack); w &gt; 0 adds w - 1 electrons (anionic complex
     * of a nucleophilic attack). 0 resets.
     */
    public void setParameter(int w) {
        this.parameter = w;
    }

    /**
     * Builds the Hueckel matrix of the chain atoms (entries -1 are skipped).
     */
    public void buildHamiltonian(int atomCount, Molecule m, int[] chainAtoms,
                                 int chainCount, int[] chargedAtoms,
                                 int[] atomGroup, int[] nitrogenPartner) {
        molecule = m;
        eigenIndex = new int[atomCount];
        rowAtom = new int[chainCount];
        size = 0;
        for (int i = 0; i < chainAtoms.length && size < chainCount; i++) {
            int a = chainAtoms[i];
            if (a >= 0 && a < atomCount) {
                rowAtom[size++] = a;
                eigenIndex[a] = size;
            }
        }
        hamiltonian = new double[size][size];
        int[] kind = new int[size];
        electrons = 0;
        for (int r = 0; r < size; r++) {
            int a = rowAtom[r];
            MolAtom atom = m.getAtom(a);
            kind[r] = atomKind(atom, chargedAtoms != null && chargedAtoms[a] == 1);
            hamiltonian[r][r] = H_PARAM[kind[r]];
            int e = ELECTRONS[kind[r]];
            if (kind[r] == CARBON && useFormalCharges) {
                e = Math.max(0, Math.min(2, e - atom.getCharge()));
            }
            electrons += e;
        }
        for (int r = 0; r < size; r++) {
            MolAtom atom = m.getAtom(rowAtom[r]);
            for (int j = 0; j < atom.getBondCount(); j++) {
                int b = m.indexOf(atom.getBond(j).getOtherAtom(atom));
                if (b >= 0 && b < atomCount && eigenIndex[b] > 0) {
                    int s = eigenIndex[b] - 1;
                    hamiltonian[r][s] = (kind[r] == CARBON ? 1.0 : K_PARAM[kind[r]])
                            * (kind[s] == CARBON ? 1.0 : K_PARAM[kind[s]]);
                }
            }
        }
        solved = false;
    }

    /**
     * Kind of a chain atom from its element, charge, bonds and hydrogens.
     */
    private static int atomKind(MolAtom atom, boolean pseudo) {
        int conn = atom.getBondCount() + atom.getImplicitHcount();
        int charge = atom.getCharge();
        boolean multiple = false;
        boolean aromatic = false;
        for (int j = 0; j < atom.getBondCount(); j++) {
            int t = atom.getBond(j).getType();
            multiple |= (t == 2 || t == 3);
            aromatic |= (t == MolBond.AROMATIC);
        }
        switch (atom.getAtno()) {
        case 6:
            return (pseudo || conn >= 4) ? METHYL : CARBON;
        case 7:
        case 15:    // P, As: treated with the nitrogen parameters
        case 33:
            if (charge > 0) {
                return N_PLUS;
            }
            if (charge == 0 && (multiple || (aromatic && conn == 2))) {
                return N_ONE;
            }
            return N_TWO;
        case 8:
            if (charge > 0) {
                return O_PLUS;
            }
            return (charge == 0 && multiple) ? O_ONE : O_TWO;
        case 16:
        case 34:    // Se, Te: treated with the sulfur parameters
        case 52:
            return (charge == 0 && multiple) ? S_ONE : S_TWO;
        case 9:
            return F;
        case 17:
            return CL;
        case 35:
        case 53:    // I: no own entry in the table, treated as Br
            return BR;
        case 5:
            return B;
        default:
            return CARBON;
        }
    }

    /**
     * Diagonalises the Hamiltonian (Jacobi), sorts the MOs by energy and
     * fills them with the electrons of the chain (degenerate levels share).
     */
    public void solveHamiltonian(Molecule m) {
        int n = size;
        solved = false;
        if (n == 0) {
            return;
        }
        double[][] a = new double[n][n];
        double[][] v = new double[n][n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(hamiltonian[i], 0, a[i], 0, n);
            v[i][i] = 1.0;
        }
        jacobi(a, v, n);
        // order by descending x (ascending energy, beta < 0)
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            int k = i;
            while (k > 0 && a[order[k - 1]][order[k - 1]] < a[i][i]) {
                order[k] = order[k - 1];
                k--;
            }
            order[k] = i;
        }
        alphas = new double[n];
        coefficients = new double[n][n];
        for (int mo = 0; mo < n; mo++) {
            int c = order[mo];
            alphas[mo] = a[c][c];
            for (int r = 0; r < n; r++) {
                coefficients[r][mo] = v[r][c];
            }
        }
        int ne = electrons;
        if (mode == 2) {
            ne += (parameter > 0) ? parameter - 1 : parameter;
        }
        ne = Math.max(0, Math.min(2 * n, ne));
        occupation = new double[n];
        occupied = new int[n + 1];
        double left = ne;
        for (int mo = 0; mo < n && left > 0; ) {
            int end = mo + 1;
            while (end < n && Math.abs(alphas[end] - alphas[mo]) < DEGENERACY) {
                end++;
            }
            double shell = Math.min(left, 2.0 * (end - mo));
            for (int k = mo; k < end; k++) {
                occupation[k] = shell / (end - mo);
                occupied[k + 1] = 1;
            }
            left -= shell;
            mo = end;
        }
        solved = true;
    }

    /**
     * Cyclic Jacobi rotations of the symmetric matrix a; the eigenvectors
     * collect in the columns of v, the eigenvalues on the diagonal of a.
     */
    private static void jacobi(double[][] a, double[][] v, int n) {
        for (int sweep = 0; sweep < 100; sweep++) {
            double off = 0.0;
            for (int p = 0; p < n; p++) {
                for (int q = p + 1; q < n; q++) {
                    off += a[p][q] * a[p][q];
                }
            }
            if (off < 1e-22) {
                return;
            }
            for (int p = 0; p < n; p++) {
                for (int q = p + 1; q < n; q++) {
                    if (Math.abs(a[p][q]) < 1e-300) {
                        continue;
                    }
                    double theta = (a[q][q] - a[p][p]) / (2.0 * a[p][q]);
                    double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1.0));
                    if (theta == 0.0) {
                        t = 1.0;
                    }
                    double c = 1.0 / Math.sqrt(t * t + 1.0);
                    double s = t * c;
                    for (int k = 0; k < n; k++) {
                        double akp = a[k][p];
                        double akq = a[k][q];
                        a[k][p] = c * akp - s * akq;
                        a[k][q] = s * akp + c * akq;
                    }
                    for (int k = 0; k < n; k++) {
                        double apk = a[p][k];
                        double aqk = a[q][k];
                        a[p][k] = c * apk - s * aqk;
                        a[q][k] = s * apk + c * aqk;
                    }
                    for (int k = 0; k < n; k++) {
                        double vkp = v[k][p];
                        double vkq = v[k][q];
                        v[k][p] = c * vkp - s * vkq;
                        v[k][q] = s * vkp + c * vkq;
                    }
                }
            }
        }
    }

    /**
     * MO energies x (E = alpha + x beta) in ascending energy, or
     * <code>null</code> if there is no solution.
     */
    public double[] computeAlphas() {
        return solved ? alphas : null;
    }

    /**
     * Coefficients c[row][mo], MOs in ascending energy.
     */
    public double[][] computeCoefficients() {
        return solved ? coefficients : null;
    }

    public int[] getEigenIndex() {
        return eigenIndex;
    }

    public int countOccupied() {
        int count = 0;
        for (int mo = 1; mo < occupied.length; mo++) {
            count += occupied[mo];
        }
        return count;
    }

    /**
     * Pi energy of the last solve, sum of n_j x_j (units of beta).
     */
    public double sumOccupiedEnergies() {
        if (!solved) {
            return 0.0;
        }
        double sum = 0.0;
        for (int mo = 0; mo < size; mo++) {
            sum += occupation[mo] * alphas[mo];
        }
        return sum;
    }

    /**
     * Pi electron density q_r = sum n_j c_rj^2 per atom index (NaN outside
     * the chain).
     */
    public double[] densityVector() {
        double[] q = new double[eigenIndex.length];
        for (int i = 0; i < q.length; i++) {
            q[i] = Double.NaN;
        }
        if (solved) {
            for (int r = 0; r < size; r++) {
                double sum = 0.0;
                for (int mo = 0; mo < size; mo++) {
                    sum += occupation[mo] * coefficients[r][mo] * coefficients[r][mo];
                }
                q[rowAtom[r]] = sum;
            }
        }
        return q;
    }

    /**
     * Free valence F_r = sqrt(3) - sum of the pi bond orders p_rs of the atom
     * per atom index (NaN outside the chain).
     */
    public double[] freeValenceVector() {
        double[] f = new double[eigenIndex.length];
        for (int i = 0; i < f.length; i++) {
            f[i] = Double.NaN;
        }
        if (solved) {
            for (int r = 0; r < size; r++) {
                double sum = 0.0;
                for (int s = 0; s < size; s++) {
                    if (s != r && hamiltonian[r][s] != 0.0) {
                        for (int mo = 0; mo < size; mo++) {
                            sum += occupation[mo] * coefficients[r][mo] * coefficients[s][mo];
                        }
                    }
                }
                f[rowAtom[r]] = Math.sqrt(3.0) - sum;
            }
        }
        return f;
    }
}
