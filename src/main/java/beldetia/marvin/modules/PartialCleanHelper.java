package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.Arrays;

/**
 * Fixed-atom support for Clean2D. Fixed atoms carry the z == 2.0 mark; the helper decides how a
 * fragment with fixed atoms is laid out and can place the free atoms of a whole molecule around
 * the fixed ones.
 */
class PartialCleanHelper {

    /**
     * Number of connected components formed by the fixed atoms and the bonds between them.
     */
    int countFixedComponents(MoleculeGraph g, int[] fixedIdx) {
        int[][] ctab = g.getCtab();
        boolean[] fixed = new boolean[g.getAtomCount()];
        for (int i = 0; i < fixedIdx.length; i++) {
            fixed[fixedIdx[i]] = true;
        }
        boolean[] seen = new boolean[fixed.length];
        int[] stack = new int[fixed.length];
        int count = 0;
        for (int i = 0; i < fixedIdx.length; i++) {
            if (seen[fixedIdx[i]]) {
                continue;
            }
            count++;
            int top = 0;
            stack[top++] = fixedIdx[i];
            seen[fixedIdx[i]] = true;
            while (top > 0) {
                int a = stack[--top];
                for (int j = 0; j < ctab[a].length; j++) {
                    int b = ctab[a][j];
                    if (fixed[b] && !seen[b]) {
                        seen[b] = true;
                        stack[top++] = b;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Chooses the layout of a fragment whose fixed atoms form one component: STATUS_DEFAULT (1)
     * when two fixed atoms share a place, so their coordinates cannot be kept; STATUS_PARTIAL (3)
     * when every atom is fixed; otherwise STATUS_TWO (2), growing the free atoms out of the fixed
     * part.
     */
    int freezeFixedAtoms(MoleculeGraph g, int[][] ctab, int[] fixedIdx) {
        for (int i = 0; i < fixedIdx.length; i++) {
            MolAtom a = g.getAtom(fixedIdx[i]);
            for (int j = i + 1; j < fixedIdx.length; j++) {
                MolAtom b = g.getAtom(fixedIdx[j]);
                double dx = a.getX() - b.getX();
                double dy = a.getY() - b.getY();
                if (dx * dx + dy * dy < 1e-6) {
                    return Clean2D.STATUS_DEFAULT;
                }
            }
        }
        if (fixedIdx.length == ctab.length) {
            return Clean2D.STATUS_PARTIAL;
        }
        return Clean2D.STATUS_TWO;
    }

    /**
     * Places every atom of mol that is not fixed, walking out from the placed atoms. Each new atom
     * goes at bond length into the middle of the widest free angle of its placed neighbour. A
     * component without a fixed atom starts to the right of everything placed. All z marks are
     * cleared at the end.
     */
    boolean applyPartialClean(MoleculeGraph mol) {
        int n = mol.getAtomCount();
        int[][] ctab = mol.getCtab();
        int[][] btab = mol.getBtab();
        boolean[] placed = new boolean[n];
        int[] queue = new int[n];
        int head = 0;
        int tail = 0;
        double maxX = 0;
        boolean any = false;
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            if (a.getZ() == 2.0) {
                placed[i] = true;
                queue[tail++] = i;
                maxX = any ? Math.max(maxX, a.getX()) : a.getX();
                any = true;
            }
        }
        for (int start = 0; start < n; start++) {
            if (!placed[start]) {
                // a component with no fixed atom
                maxX += any ? 3.0 : 0.0;
                mol.getAtom(start).setXYZ(maxX, 0, 0);
                placed[start] = true;
                queue[tail++] = start;
                any = true;
            }
            while (head < tail) {
                int a = queue[head++];
                MolAtom atom = mol.getAtom(a);
                for (int k = 0; k < ctab[a].length; k++) {
                    int b = ctab[a][k];
                    if (placed[b]) {
                        continue;
                    }
                    double len = mol.getDesiredLength(mol.getBond(btab[a][b]));
                    double[] dirs = freeDirections(mol, ctab[a], placed, atom);
                    double x = 0;
                    double y = 0;
                    double best = -1;
                    for (int d = 0; d < dirs.length; d++) {
                        double cx = atom.getX() + len * Math.cos(dirs[d]);
                        double cy = atom.getY() + len * Math.sin(dirs[d]);
                        double near = nearest(mol, placed, cx, cy);
                        if (near > best) {
                            best = near;
                            x = cx;
                            y = cy;
                        }
                    }
                    mol.getAtom(b).setXYZ(x, y, 0);
                    placed[b] = true;
                    queue[tail++] = b;
                    maxX = Math.max(maxX, x);
                }
            }
        }
        for (int i = 0; i < n; i++) {
            mol.getAtom(i).setZ(0);
        }
        return true;
    }

    /**
     * Candidate directions (radians) for a new neighbour of the atom: the bisector of the widest
     * gap between its placed neighbours, 120 degrees either side of a single one, or 0 with none.
     */
    private static double[] freeDirections(MoleculeGraph mol, int[] nbrs, boolean[] placed, MolAtom atom) {
        double[] ang = new double[nbrs.length];
        int m = 0;
        for (int i = 0; i < nbrs.length; i++) {
            if (placed[nbrs[i]]) {
                MolAtom b = mol.getAtom(nbrs[i]);
                ang[m++] = Math.atan2(b.getY() - atom.getY(), b.getX() - atom.getX());
            }
        }
        if (m == 0) {
            return new double[] {0};
        }
        if (m == 1) {
            return new double[] {ang[0] + 2 * Math.PI / 3, ang[0] - 2 * Math.PI / 3};
        }
        Arrays.sort(ang, 0, m);
        double best = -1;
        double dir = 0;
        for (int i = 0; i < m; i++) {
            double next = i + 1 < m ? ang[i + 1] : ang[0] + 2 * Math.PI;
            if (next - ang[i] > best) {
                best = next - ang[i];
                dir = ang[i] + best / 2;
            }
        }
        return new double[] {dir};
    }

    /**
     * Distance from the point to the nearest placed atom.
     */
    private static double nearest(MoleculeGraph mol, boolean[] placed, double x, double y) {
        double min = Double.MAX_VALUE;
        for (int i = 0; i < placed.length; i++) {
            if (placed[i]) {
                MolAtom a = mol.getAtom(i);
                min = Math.min(min, Math.hypot(a.getX() - x, a.getY() - y));
            }
        }
        return min;
    }
}
