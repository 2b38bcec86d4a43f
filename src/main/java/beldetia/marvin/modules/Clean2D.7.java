package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

import java.util.BitSet;
import java.util.Vector;

/**
 * Lays out 2D coordinates by minimizing an energy made of bond-length, repulsion and ring-shape
 * terms over all x and y values.
 */
public class Clean2D extends MarvinModule implements StereoConstants {

    private static final double repulsionWeight = 3.0;

    private boolean debug = false;
    private boolean timeLimitEnabled = true;
    private long timeLimit = 5000L;
    private int iterationLimit = 300;
    private int iterationBudget = 100;
    private static final double PI = 3.141592653589793;
    private double repulsionCutoff;
    private boolean dirty = false;
    MoleculeGraph graph;
    int[] atomFlags2;
    Vector bondList;
    MolAtom[][] ringAtoms;
    BitSet ringAtomSets[];
    Vector pendingBonds;
    Vector atomList2;
    Vector pendingRings;
    boolean ringSelected[];
    Vector ringAtomIndices;
    double[] ringCenterX;
    double[] ringCenterY;
    double[] ringRadius;
    int[][] neighborIndices;
    int auxAtomCount;
    int finalScore;
    int[][] addedAtomNeighbors;
    Vector pending;
    boolean ringDone[];
    int[][] adjacency;
    int[][] bondIndex;
    int[][] ringAdjacency;
    int[] bondStartAtom;
    int[] bondEndAtom;
    Aromata aromatizer = new Aromata();

// ---------------------------------------------------------------------
// Layout drivers and ring traversal
// ---------------------------------------------------------------------

    void layoutRings() {
        CGraph cgraph = graph;
        // A graph without rings does nothing here.
        if(ringAtoms.length > 0) {
            ringDone = new boolean[ringAtoms.length];
            ringAdjacency = computeRingOverlaps(ringAtoms, ringAtomSets);
            int l = ringAtoms.length;
            for(int i1 = 0; i1 < l; i1++) pending.addElement(new Integer(i1));
            
            Object[] objectList = chooseRingOperation(pending);
            pending.removeAllElements();
            
            for(;;) {
                // objectList[0] is a tag compared by reference with "e", and the remaining entries
                // are Integer ring indices. On "e" the next ring is taken from the front of
                // pendingRings and marked selected.
                if(objectList[0] == "e") {
                    objectList[1] = pendingRings.elementAt(0); 
                    int j1 = ((Integer)pendingRings.elementAt(0)).intValue();
                    MolAtom aatom[] = ringAtoms[j1];
                    ringSelected[j1] = true;
                    pendingRings.removeElementAt(0);
                }
                int k1 = objectList.length;
                for(int l1 = 1; l1 < k1; l1++) {
                    if(!isSelected2(((Integer)objectList[l1]).intValue()))
                        pending.addElement(objectList[l1]);
                    // Rings that overlap a handled ring and are not yet selected are queued for
                    // the next choice.
                    for(int j2 = 0; j2 < l; j2++) 
                        if(ringAdjacency[((Integer)objectList[l1]).intValue()][j2] > 0 
                            && !isSelected2(j2))
                            pending.addElement(new Integer(j2));
                }

                for(int i2 = 1; i2 < k1; i2++)
                    ringDone[((Integer)objectList[i2]).intValue()] = true;

                objectList = chooseRingOperation(pending);
                if(objectList[0] != "e") {
                    for(int l2 = 1; l2 < k1; l2++) {
                        Integer obj = (Integer) objectList[l2];
                        if(pendingRings.contains(obj))
                            pendingRings.removeElement(obj);
                    }

                }
                if(objectList[0] == "e") {
                    for(collectSubstituents(pending); atomList2.size() > 0; ) {
                        MolAtom stdesc = (MolAtom) atomList2.elementAt(0);
                        MolBond stdesc2 = (MolBond) pendingBonds.elementAt(0);
                        traverseFrom(cgraph.indexOf(stdesc), stdesc2);
                        atomList2.removeElementAt(0);
                        pendingBonds.removeElementAt(0);
                    }
                    selectRingsToProcess(pending);    
                    pending.removeAllElements();
                    // The loop ends only after an "e" step leaves pendingRings empty.
                    if(pendingRings.size() <= 0)
                        return;
                }
            }
        }
    }

    void traverseFrom(int i, MolBond stdesc) {
        MoleculeGraph stgraph = graph;
        // Walks outward depth first, never back over the bond it arrived through. It stops at an
        // atom whose atomFlags2 bit 0 is set and hands that atom to layoutRing.
        if((atomFlags2[i] & 1) == 0) {
            int j = adjacency[i].length;
            for(int k = 0; k < j; k++) {
                int j1 = adjacency[i][k];
                MolBond stdesc2 = stgraph.getBond(bondIndex[i][j1]);
                if(stdesc2 != stdesc) traverseFrom(j1, stdesc2);

            }

            return;
        }
        layoutRing(i, stdesc);
    }

    /**
     * Returns the entries shared by the neighborIndices lists of both bond ends, in the order of
     * the first atom's list, or an empty array if there are none.
     */
    int[] commonRings(MolBond stdesc) {
        CGraph stgraph = graph;
        int i = stgraph.indexOf(stdesc.getNode1());
        int j = stgraph.indexOf(stdesc.getNode2());
        int ai[] = neighborIndices[i];
        int ai1[] = neighborIndices[j];
        int ai2[] = new int[0];
        int k = 0;
        for(int j1 = 0; j1 < ai.length; j1++) {
            if(containsInt(ai1, ai[j1])) {
                k++;
                int ai3[] = new int[k];
                System.arraycopy(ai2, 0, ai3, 0, ai2.length);
                ai2 = ai3;
                ai2[ai2.length - 1] = ai[j1];
            }
        }

        return ai2;
    }

    // Minimizes the layout energy over all atom coordinates and stores the result back in the graph
    void optimizeCoordinates(long l) {
        MoleculeGraph graph1 = graph;
        int numAtoms = graph1.getAtomCount();
        double ftol = 1.54e-10;
        double xi[] = new double[numAtoms * 2];
        double gradient[] = new double[xi.length];
        int k = 0;
        // Bond endpoint indices are cached once here, so computeEnergy does not call indexOf on
        // every evaluation.
        bondStartAtom = new int[graph1.getBondCount()];
        bondEndAtom = new int[graph1.getBondCount()];
        for(int i1 = 0; i1 < graph1.getBondCount(); i1++) {
            CEdge cedge = graph1.getBond(i1);
            bondStartAtom[i1] = graph1.indexOf(cedge.getNode1());
            bondEndAtom[i1] = graph1.indexOf(cedge.getNode2());
        }

        int l1 = 0;
        int numRings = ringAtoms.length;
        for(int i = 0; i < numRings; i++) {
            MolAtom aatom[] = ringAtoms[i];
            // Circumradius of a regular n-gon with side 1.54: 1.54 / (2·sin(π/n)). For a
            // six-membered ring sin(π/6) = 0.5, so the radius is 1.54. Slot l1 always equals ring
            // index i.
            ringRadius[l1] = 0.77 / Math.sin(PI / (double)aatom.length);
            l1++;
        }

        int[] iterOut = new int[1];
        iterOut[0] = 0;
        for(int atomI = 0; atomI < numAtoms; atomI++) {
            xi[k++] = graph1.getAtom(atomI).getX();
            xi[k++] = graph1.getAtom(atomI).getY();
        }

        conjugateGradient(xi, ftol, iterOut, gradient, l);
        k = 0;
        for(int atomJ = 0; atomJ < numAtoms; atomJ++)
            graph1.getAtom(atomJ).setXY(xi[k++], xi[k++]);

    }

    double conjugateGradient(double[] queryAtom, double ftol, int[] iterOut, double[] gradient, long timeLimitMs) {
        double eps = 1.54e-10;
        double fret = 0.0;
        double iterLimit = computeEnergy(queryAtom);
        int numVars = queryAtom.length;
        double[] originalAtom = new double[numVars];
        double[] scaledAtom = new double[numVars];
        double[] compareAtom = new double[numVars];
        double[] xi = accumulateGradient(queryAtom, gradient);
        for(int j2 = 0; j2 < numVars; j2++) {
            originalAtom[j2] = -xi[j2];
            xi[j2] = compareAtom[j2] = originalAtom[j2];
        }

        for(int iter = 0; iter < iterationLimit; iter++) {
            // Forcing iter to the limit lets this pass finish its line search and then ends the
            // loop instead of breaking out at once.
            if(timeLimitEnabled && System.currentTimeMillis() - timeLimit > timeLimitMs) {
                iter = iterationLimit;
                if(debug) System.err.println("Time limit reached in Optimization.");
            }
            iterOut[0] = iter;
            fret = minimizeAlongLine(queryAtom, xi);
            // Stops when two successive energies agree to a relative tolerance ftol; eps keeps the
            // test meaningful when both energies are near zero.
            if(2D * Math.abs(fret - iterLimit) < ftol * (Math.abs(fret) + Math.abs(iterLimit) + eps)) {
                return fret;
            }
            iterLimit = computeEnergy(queryAtom);
            xi = accumulateGradient(queryAtom, gradient);
            double[] dparams = new double[3];
            for(int j = 0; j < numVars; j++) {
                dparams[0] += originalAtom[j] * originalAtom[j];
                // With originalAtom holding minus the old gradient, this sums (g_new -
                // g_old)·g_new. Dividing by |g_old|² on line 225 gives the conjugate-direction
                // weight.
                dparams[1] += (xi[j] + originalAtom[j]) * xi[j];
            }

            // A zero old gradient means the start point was already stationary. Returning here
            // also keeps line 225 from dividing by zero.
            if(dparams[0] == 0.0) {
                return fret;
            }
            double gg = dparams[1] / dparams[0];
            for(int atom1 = 0; atom1 < numVars; atom1++) {
                originalAtom[atom1] = -xi[atom1];
                xi[atom1] = compareAtom[atom1] = originalAtom[atom1] + gg * compareAtom[atom1];
            }

        }

        if(debug) System.err.println(" Iteration limit reached in frprmn");
        return fret;
    }

    /**
     * Returns the minimum energy along the direction; the step length comes back through
     * paramVector[0].
     */
    double minimizeAlongLine(double[] queryAtom, double[] direction) {
        double tol = 3.08e-10;
        double xmin = 0.0F;
        int numVars = queryAtom.length;
        double[] newParams = new double[numVars];
        double[] atomParams = new double[numVars];
        for(int i = 0; i < numVars; i++) {
            newParams[i] = queryAtom[i];
            atomParams[i] = direction[i];
        }

        double[] bracketPoints = new double[3];
        double[] lineParams = new double[3];
        double[] paramVector = new double[2];
        bracketPoints[0] = 0.0F;
        // The first trial step along the direction is 1.54, the same length as a ring side on line
        // 172. tol is twice the optimizer's ftol.
        bracketPoints[1] = 1.54;
        paramVector[0] = 0.0F;
        paramVector[1] = tol;
        bracketMinimum(bracketPoints, lineParams, newParams, atomParams);
        double fmin = brentMinimum(bracketPoints, paramVector, newParams, atomParams);
        for(int j = 0; j < numVars; j++) {
            // The direction array is overwritten with the step actually taken, and queryAtom is
            // moved by it. Both caller arrays change in place.
            direction[j] *= paramVector[0];
            queryAtom[j] += direction[j];
        }

        return fmin;
    }

    double energyAlongDirection(double step, double[] queryAtom, double[] direction) {
        int numVars = queryAtom.length;
        double[] atomParams = new double[numVars];
        for(int j = 0; j < numVars; j++)
            atomParams[j] = queryAtom[j] + step * direction[j];

        double score = computeEnergy(atomParams);
        return score;
    }

    void bracketMinimum(double[] bracketPoints, double[] lineParams, double[] query, double[] params) {
        double gold = 1.618034;
        int glimit = 100;
        double tiny = 1e-20;
        double ulim = 0.0F;
        lineParams[0] = energyAlongDirection(bracketPoints[0], query, params);
        lineParams[1] = energyAlongDirection(bracketPoints[1], query, params);
        // Swaps the two points so that the search always runs downhill from bracketPoints[0]
        // toward bracketPoints[1].
        if(lineParams[1] > lineParams[0]) {
            double d = bracketPoints[0];
            bracketPoints[0] = bracketPoints[1];
            bracketPoints[1] = d;
            double e = lineParams[1];
            lineParams[1] = lineParams[0];
            lineParams[0] = e;
        }
        bracketPoints[2] = bracketPoints[1] + gold * (bracketPoints[1] - bracketPoints[0]);
        lineParams[2] = energyAlongDirection(bracketPoints[2], query, params);
        // On exit f(b) <= f(a) and f(b) <= f(c), so a minimum lies between bracketPoints[0] and
        // bracketPoints[2].
        while(lineParams[1] > lineParams[2]) {
            double r = (bracketPoints[1] - bracketPoints[0]) * (lineParams[1] - lineParams[2]);
            double q = (bracketPoints[1] - bracketPoints[2]) * (lineParams[1] - lineParams[0]);
            // Parabolic extrapolation through the three points. tiny, carrying the sign of q - r,
            // keeps the denominator from reaching zero.
            double uval = bracketPoints[1] - ((bracketPoints[1] - bracketPoints[2]) * q - (bracketPoints[1] - bracketPoints[0]) * r) / (2D * copySign(Math.max(Math.abs(q - r), tiny), q - r));
            // Caps extrapolation at 100 times the current step beyond bracketPoints[2].
            double ulim2 = bracketPoints[1] + (double)glimit * (bracketPoints[2] - bracketPoints[1]);
            double uf;
            if((bracketPoints[1] - uval) * (uval - bracketPoints[2]) > 0.0F) {
                uf = energyAlongDirection(uval, query, params);
                if(uf < lineParams[2]) {
                    bracketPoints[0] = bracketPoints[1];
                    bracketPoints[1] = uval;
                    lineParams[0] = lineParams[1];
                    lineParams[1] = uf;
                    return;
                }
                if(uf > lineParams[1]) {
                    bracketPoints[2] = uval;
                    lineParams[2] = uf;
                    return;
                }
                uval = bracketPoints[2] + gold * (bracketPoints[2] - bracketPoints[1]);
                uf = energyAlongDirection(uval, query, params);
            } else if((bracketPoints[2] - uval) * (uval - ulim2) > 0.0F) {
                uf = energyAlongDirection(uval, query, params);
                if(uf < lineParams[2]) {
                    bracketPoints[1] = bracketPoints[2];
                    bracketPoints[2] = uval;
                    uval = bracketPoints[2] + gold * (bracketPoints[2] - bracketPoints[1]);
                    lineParams[1] = lineParams[2];
                    lineParams[2] = uf;
                    uf = energyAlongDirection(uval, query, params);
                }
            } else if((uval - ulim2) * (ulim2 - bracketPoints[2]) >= 0.0F) {
                uval = ulim2;
                uf = energyAlongDirection(uval, query, params);
            } else {
                uval = bracketPoints[2] + gold * (bracketPoints[2] - bracketPoints[1]);
                uf = energyAlongDirection(uval, query, params);
            }
            bracketPoints[0] = bracketPoints[1];
            bracketPoints[1] = bracketPoints[2];
            bracketPoints[2] = uval;
            lineParams[0] = lineParams[1];
            lineParams[1] = lineParams[2];
            lineParams[2] = uf;
        }
    }

    // Returns the magnitude of d with the sign of d1
    static double copySign(double d, double d1) {
        double d2;
        // A zero sign source counts as positive, and so does -0.0, because -0.0 >= 0.0 is true.
        // Example: copySign(2, -0.0) = 2 and copySign(-2, -1) = -2.
        if(d1 >= 0.0D)
            d2 = Math.abs(d);
        else
            d2 = -Math.abs(d);
        return d2;
    }

    // Brent's line minimization inside the bracket; stores the abscissa of the minimum in lineParams[0]
    double brentMinimum(double[] bracketPoints, double[] lineParams, double[] query, double[] params) {
        double zeps = 1e-10;
        int itmax = iterationBudget;
        double cgold = 0.381966;
        double d = 0.0;
        double e = 0.0;
        double a = bracketPoints[0] < bracketPoints[2] ? bracketPoints[0] : bracketPoints[2];
        double b = bracketPoints[0] > bracketPoints[2] ? bracketPoints[0] : bracketPoints[2];
        double start = bracketPoints[1];
        double v = start;
        double w = start;
        double x = start;
        double fstart = energyAlongDirection(x, query, params);
        double fx = fstart;
        double fv = fstart;
        double fw = fstart;
        for(int iter = 0; iter < itmax; iter++) {
            double xm = 0.5D * (a + b);
            double tol1;
            // The tolerance is relative to |x| using lineParams[1] and absolute via zeps, so a
            // minimum at x = 0 can still converge.
            double tol2 = 2D * (tol1 = lineParams[1] * Math.abs(x) + zeps);
            if(Math.abs(x - xm) <= tol2 - 0.5D * (b - a))
            {
                lineParams[0] = x;
                return fx;
            }
            if(Math.abs(e) > tol1) {
                double r = (x - w) * (fx - fv);
                double q = (x - v) * (fx - fw);
                double p = (x - v) * q - (x - w) * r;
                q = 2D * (q - r);
                if(q > 0.0D) p = -p;
                q = Math.abs(q);
                double etemp = e;
                e = d;
                // A parabolic step is accepted only if it lands inside (a, b) and is smaller than
                // half the step before last. Otherwise a golden-section step goes into the larger
                // segment.
                if(Math.abs(p) >= Math.abs(0.5D * q * etemp) || p <= q * (a - x) || p >= q * (b - x))
                {
                    d = cgold * (e = x >= xm ? a - x : b - x);
                } else {
                    d = p / q;
                    double u = x + d;
                    if(u - a < tol2 || b - u < tol2) d = copySign(tol1, xm - x);
                }
            } else
            {
                d = cgold * (e = x >= xm ? a - x : b - x);
            }
            // A new trial point is never closer than tol1 to x, so successive evaluations always
            // differ.
            double u = Math.abs(d) >= tol1 ? x + d : x + copySign(tol1, d);
            double fu = energyAlongDirection(u, query, params);
            if(fu <= fx) {
                if(u >= x) a = x;
                else b = x;
                v = w;
                w = x;
                x = u;
                fv = fw;
                fw = fx;
                fx = fu;
            } else {
                if(u < x)
                    a = u;
                else
                    b = u;
                if(fu <= fw || w == x) {
                    v = w;
                    w = u;
                    fv = fw;
                    fw = fu;
                } else if(fu <= fv || v == x || v == w) {
                    v = u;
                    fv = fu;
                }
            }
        }

        lineParams[0] = x;
        if(debug) System.err.println("Iteration limit reached in brent");
        return fx;
    }

    double computeEnergy(double[] queryAtom) {
        MoleculeGraph graph1 = graph;
        double bondEnergy = 0.0;
        double repulsionEnergy = 0.0;      //overlap of normal atoms
        double ringEnergy = 0.0;           //discrepancy in ring atom dist.
        double auxRepulsionEnergy = 0.0;   //overlap of aux. atoms
        double finalRepulsionEnergy = 0.0; //overlap with final atoms
        
        /********* Compute bond energy *********/

        int numBonds = bondStartAtom.length;
        for(int bondIndex = 0; bondIndex < numBonds; bondIndex++) {
            double dx = queryAtom[bondStartAtom[bondIndex] * 2] - queryAtom[bondEndAtom[bondIndex] * 2];
            double dxSq = dx * dx;
            double dy = queryAtom[bondStartAtom[bondIndex] * 2 + 1] - queryAtom[bondEndAtom[bondIndex] * 2 + 1];
            double dySq = dy * dy;
            double desiredLength = graph1.getDesiredLength(graph1.getBond(bondIndex));
            double dist = Math.sqrt(dxSq + dySq) - desiredLength;
            bondEnergy += dist * dist;
        }
        // Squared deviation from the desired bond length, weighted by 50.
        bondEnergy *= 50.0;
        
        /********* Compute repulsion energy *********/
        
        int mainAtomCount = queryAtom.length / 2 - auxAtomCount - finalScore;
        int finalAtomStart = queryAtom.length / 2 - finalScore;
        
        for(int i = 0; i < mainAtomCount; i++) {
            for(int j = i + 1; j < mainAtomCount; j++) {
                // Bonded pairs (bondIndex >= 0) and pairs excluded by isNearInLargeRing are left
                // out of repulsion.
                if(bondIndex[i][j] >= 0 || isNearInLargeRing(i, j)) continue;
                double dx = queryAtom[i * 2] - queryAtom[j * 2];
                double dy = queryAtom[i * 2 + 1] - queryAtom[j * 2 + 1];
                double distSqr = dx * dx + dy * dy;
                // repulsionCutoff is compared with the squared distance, so it is a squared
                // cutoff. Pairs beyond it add nothing.
                if(distSqr < repulsionCutoff) {
                    repulsionEnergy += 1.0 / distSqr;
                }
            }

        }
        repulsionEnergy *= repulsionWeight;
        
        /********* Compute ring energy *********/
        if(dirty) {
            int totalRingAtoms = 0;
            int nRings = ringAtoms.length;
            for(int r = 0; r < nRings; ++r) {
                MolAtom aatom[] = ringAtoms[r];
                int ringSize = aatom.length;
                int[] ringAtomIndices1 = (int[])ringAtomIndices.elementAt(totalRingAtoms);
                double[] ringCenter = new double[2];
                
                for(int i1 = 0; i1 < ringSize; i1++) {
                    int j1 = ringAtomIndices1[i1];
                    ringCenter[0] += queryAtom[j1 * 2];
                    ringCenter[1] += queryAtom[j1 * 2 + 1];
                }

                ringCenterX[totalRingAtoms] = ringCenter[0] / (double)aatom.length;
                ringCenterY[totalRingAtoms] = ringCenter[1] / (double)aatom.length;
                totalRingAtoms++;
            }

            totalRingAtoms = 0;
            for(int i1 = 0; i1 < nRings; i1++) {
                MolAtom aatom1[] = ringAtoms[i1];
                int[] aint = (int[])ringAtomIndices.elementAt(totalRingAtoms);
                double ringDeviation = 0.0;
                int l = aatom1.length;
                for(int k1 = 0; k1 < l; k1++) {
                    int ai[] = aint;
                    int l1 = ai[k1];
                    double dx = queryAtom[l1 * 2] - ringCenterX[totalRingAtoms];
                    double dy = queryAtom[l1 * 2 + 1] - ringCenterY[totalRingAtoms];
                    double dist = Math.sqrt(dx * dx + dy * dy) - ringRadius[totalRingAtoms];
                    ringDeviation += dist * dist;
                }

                // Selected rings are held to their ideal shape four times more strongly (200
                // against 50).
                if(ringSelected[i1])
                    ringEnergy += ringDeviation * 200.0;
                else
                    ringEnergy += ringDeviation * 50.0;
                totalRingAtoms++;
            }

        }
        /********* Compute overlap with aux. atoms energy *********/
        for(int i = mainAtomCount; i < finalAtomStart; i++) {
            // Auxiliary atoms repel only the atoms listed for them, and the row index is offset by
            // mainAtomCount.
            for(int k = 0; k < addedAtomNeighbors[i - mainAtomCount].length; k++) {
                int l = addedAtomNeighbors[i - mainAtomCount][k];
                double dx = queryAtom[i * 2] - queryAtom[l * 2];
                double dy = queryAtom[i * 2 + 1] - queryAtom[l * 2 + 1];
                double distSqr = dx * dx + dy * dy;
                if(distSqr < repulsionCutoff)
                    auxRepulsionEnergy += 1.0 / distSqr;
            }

        }
        auxRepulsionEnergy *= 10.0;
        
        /********* Compute final repulsion energy *********/
        int totalAtomCount = queryAtom.length;
        for(int i = finalAtomStart; i < totalAtomCount / 2; i++) {
            // Final atoms likewise repel only their listed atoms, and the row index is offset by
            // finalAtomStart.
            for(int j = 0; j < addedAtomNeighbors[i - finalAtomStart].length; j++) {
                int k = addedAtomNeighbors[i - finalAtomStart][j];
                double dx = queryAtom[i * 2] - queryAtom[k * 2];
                double dy = queryAtom[i * 2 + 1] - queryAtom[k * 2 + 1];
                double distSqr = dx * dx + dy * dy;
                if(distSqr < repulsionCutoff)
                    finalRepulsionEnergy += 1.0 / distSqr;
            }

        }
        finalRepulsionEnergy *= 10.0;
        
        /********* Total energy  *********/
        return bondEnergy + repulsionEnergy+ ringEnergy + auxRepulsionEnergy + finalRepulsionEnergy;
    }
}
