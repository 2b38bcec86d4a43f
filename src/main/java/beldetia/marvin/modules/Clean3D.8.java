package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.SelectionMolecule;
import java.util.BitSet;

/**
 * Modules of class <tt>Clean3D</tt> generate 3D coordinates for molecules.
 *
 *
 */
public class Clean3D extends MarvinModule implements CallbackIface {

    /** Is 3D coordinate optimization turned on? */
    boolean DOOPTIMIZE = true;

    /** Option value handed to the optimizer of {@link Opt3D}. */
    int OPT_TO_USE = 48;

    SelectionMolecule molfrag;

    debugPrintout debug = new debugPrintout();

    double[][] optim3d(double[][] coords3d, double[] weigh, double[][] origcoord3d,
    		BitSet[] neighBors, int[] okaytoPutIn) {
        // Rows of three or fewer values are returned unchanged; only higher-dimensional
        // coordinates are optimized.
        if ((coords3d[0].length) <= 3) return coords3d;
        debug.printOptimization(" OPTIMIZATION - Clean3D.optim3d() invoked");
        int dim = 3;
        int numIn = 0;
        dim = coords3d[0].length;
        int[] allIn = new int[okaytoPutIn.length];
        for (int ii = 0; ii < okaytoPutIn.length; ii++) {
            if (okaytoPutIn[ii] == 1) {
                allIn[numIn] = ii;
                numIn++;
            }
        }
        // okayIn holds the indices flagged 1 in ascending order; flags {1,0,1} give {0,2}.
        int[] okayIn = new int[numIn];
        System.arraycopy(allIn, 0, okayIn, 0, numIn);
    	BitSet[] okayNeigs = new BitSet[numIn];
    	double[][] coordRed = new double[numIn][];
        for (int i2 = 0; i2 < okayIn.length; i2++) {
        	coordRed[i2] = coords3d[okayIn[i2]];
        	okayNeigs[i2] = new BitSet(numIn);
            for (int j2 = 0; j2 < okayIn.length; j2++)
            	if (neighBors[i2].get(okayIn[j2]))
            		okayNeigs[i2].set(okayIn[j2]);
        }

        {
            // keep only the atoms that may be put in
            SelectionMolecule molecs = (SelectionMolecule) molfrag.clone();
            // Nodes are removed from the highest index down, so a removal never shifts the indices
            // still to be tested.
            for (int i3 = okaytoPutIn.length -1; i3 >= 0; i3--) {
                if (okaytoPutIn[i3] != 1) {
                    debug.printDetail(i3 + " leszedem " + (molecs.getNodeCount()));
                    molecs.removeNode(i3);
                }
            }
            if (molecs.findFrags(SelectionMolecule.class).length > 1)
                debug.printDetail("ERROR more than 1 fragment");
            int[] newflags = new int[dim];
            final Opt3D optinfTo = new Opt3D(molecs, origcoord3d, origcoord3d, neighBors, newflags,
            		dim, weigh, 3, debug);
            // Rows are flattened row by row, so with dim 4 the row for atom 2 starts at index 8.
            double[] coords = new double[coordRed.length * dim];
            for (int ii = 0; ii < coordRed.length; ii++) {
                System.arraycopy(coordRed[ii], 0, coords, ii * dim, dim);
            }
            long starttime = System.currentTimeMillis();
            double[][] optimres = optinfTo.optimize(OPT_TO_USE,
            		coords, 0.0005, starttime);
            // Atoms left out get zero rows of length 3. Optimized rows go back to their original
            // indices through okayIn.
            double[][] auxcoords = new double[coords3d.length][3];
            for (int iii = 0; iii < okayIn.length; iii++)
                auxcoords[okayIn[iii]] = optimres[iii];
            coords3d = auxcoords;
        }
        debug.printOptimEnd();
        return coords3d;
    }

    void partialOptimizatioToRedD(SelectionMolecule molecs, double[][] new3DredDcoords,
    		double weights[][], double[][] origcoord2d, double[][] origcoord3d,
    		BitSet[] neighBors, int[] okayToPutIn, int dim, int numIn) {
        double[][] refined2Dcoords = null;
        // With more than one fragment nothing is optimized and no atom or weight is changed.
        if (molecs.findFrags(SelectionMolecule.class).length > 1) {
            debug.printDetail("ERROR more than 1 fragment");
            return;
        }
        if (DOOPTIMIZE) {
            final Opt3D optinfTo = new Opt3D(molecs, origcoord2d, origcoord3d, neighBors,
            		okayToPutIn, dim, weights[0], numIn, debug);
            double[] coords = new double[new3DredDcoords.length * dim];
            for (int ii = 0; ii < new3DredDcoords.length; ii++) {
                System.arraycopy(new3DredDcoords[ii], 0, coords, ii * dim, dim);
            }
            debug.printCoordinates(coords);
            long starttime = System.currentTimeMillis();
            refined2Dcoords = optinfTo.optimize(OPT_TO_USE, coords,
            		0.01, starttime);
        } else {
            refined2Dcoords = new double[new3DredDcoords.length][];
            for (int ii = 0; ii < new3DredDcoords.length; ii++) {
                refined2Dcoords[ii] = new double[numIn];
                System.arraycopy(new3DredDcoords[ii], 0, refined2Dcoords[ii],
                		0, numIn);
            }
        }

        // Parity checks need x, y and z, so they run only when rows have at least three values.
        if (new3DredDcoords[0].length >= 3) {
            for (int ii = 0; ii < new3DredDcoords.length; ii++) {
                // rajpakni oka yes atomokra
                MolAtom ma = molecs.getAtom(ii);
                // Atoms flagged -1 keep their current position.
                if (okayToPutIn[ii] != -1) {
                    ma.setXYZ(new3DredDcoords[ii][0], new3DredDcoords[ii][1],
                    		new3DredDcoords[ii][2]);
                }
            }
            // An important step to recover the 3D correspondence
            for (int ii = 0; ii < refined2Dcoords.length; ii++)
                new3DredDcoords[ii] = refined2Dcoords[ii];
            debug.printSeparator();
            int DEPTH = 0, parmismatch = 0;
            int[][] ctab = molecs.getCtab();
            for (int k = 0; k < new3DredDcoords.length; k++) {
                MolAtom ma = molecs.getAtom(k);
                if (getParity(ma) != 0 && okayToPutIn[k] != -1) {
                    double[] summ = new double[3];
                    int inside = 0, missing = -1;
                    for (int kk = 0; kk < ctab[k].length; kk++) {
                        if (okayToPutIn[ctab[k][kk]] != -1) {
                            inside++;
                            summ[0] += new3DredDcoords[ctab[k][kk]][0];
                            summ[1] += new3DredDcoords[ctab[k][kk]][1];
                            summ[2] += new3DredDcoords[ctab[k][kk]][2];
                        } else
                            missing = ctab[k][kk];
                    }
                    if (inside == 3 && ctab[k].length == 4) {
                        // The missing fourth neighbour is put at the mirror image of the other
                        // three neighbours' centroid through atom k. For example, with the atom at
                        // (0,0,0) and neighbour sum (3,0,0), the mean is (1,0,0), so the missing
                        // atom goes to (-1,0,0).
                        molecs.getAtom(missing).setXYZ(
                        		2 * new3DredDcoords[k][0] - summ[0] / inside,
                        		2 * new3DredDcoords[k][1] - summ[1] / inside,
                        		2 * new3DredDcoords[k][2] - summ[2] / inside);
                        // Counting the placed atom lets the check below treat k as a full
                        // four-neighbour centre.
                        inside++;
                    }
                    if (inside >= 3 && ctab[k].length == inside) {
                        if (getParity(ma) != molfrag.getParity(k)) {
                            parmismatch++;
                            debug.printDetail(" Parity mismatch found at atom No. " 	+ k + " "
                                    + getParity(ma) + "!=" + molfrag.getParity(k));
                        } else {
                            debug.printDetail(" Parity is fine for atom No. " + k + " "
                                    + getParity(ma) + "!=" + molfrag.getParity(k));
                            parmismatch--;
                        }
                    }
                }
            }

            // The counter goes up on each mismatch and down on each match. When mismatches
            // outnumber matches, mirroring Z of every included atom inverts all parities at once.
            if (parmismatch > 0) {
                for (int k = 0; k < new3DredDcoords.length; k++) {
                    MolAtom ma = molfrag.getAtom(k);
                    if (okayToPutIn[k] != -1) {
                        ma.setXYZ(ma.getX(), ma.getY(), -ma.getZ());
                        new3DredDcoords[k][2] *= -1;
                    }
                }
            }

            // Repeats the parity check on the possibly mirrored coordinates; parmismatch keeps
            // counting from the first pass.
            for (int k = 0; k < new3DredDcoords.length; k++) {
                MolAtom ma = molecs.getAtom(k);
                if (getParity(ma) != 0 && okayToPutIn[k] != -1) {
                    double[] summ = new double[3];
                    int inside = 0, missing = -1;
                    for (int kk = 0; kk < ctab[k].length; kk++) {
                        if (okayToPutIn[ctab[k][kk]] != -1) {
                            inside++;
                            summ[0] += new3DredDcoords[ctab[k][kk]][0];
                            summ[1] += new3DredDcoords[ctab[k][kk]][1];
                            summ[2] += new3DredDcoords[ctab[k][kk]][2];
                        } else
                            missing = ctab[k][kk];
                    }
                    if (inside == 3 && ctab[k].length == 4) {
                        molecs.getAtom(missing).setXYZ(
                        		2 * new3DredDcoords[k][0] - summ[0] / inside,
                        		2 * new3DredDcoords[k][1] - summ[1] / inside,
                        		2 * new3DredDcoords[k][2] - summ[2] / inside);
                        inside++;
                    }
                    if (inside >= 3 && ctab[k].length == inside) {
                        if (getParity(ma) != molfrag.getParity(k)) {
                            parmismatch++;
                            debug.printDetail(" Parity mismatch found at atom No. " 	+ k + " "
                                            + getParity(ma) + "!=" + molfrag.getParity(k));
                        } else {
                            debug.printDetail(" Parity is fine for atom No. " + k + " "
                            		+ getParity(ma) + "!=" + molfrag.getParity(k));
                            parmismatch--;
                        }
                    }
                }
            }
            debug.printSeparator();
        } // a coords.dim == 3
        // After the run, weights[0] is replaced by numIn ones, whatever it held before.
        weights[0] = new double[numIn];
        for (int i = 0; i < numIn; i++) {
            weights[0][i] = 1;
        }
    }
}
