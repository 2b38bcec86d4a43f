package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.ProgressObserver;
import beldetia.struc.SelectionMolecule;
import java.util.BitSet;

public class Clean3D extends MarvinModule implements CallbackIface
{
    boolean DOPARTIALOPT       = true;
    boolean DOREARRANGE        = true;
    /**
     * 0 builds the placement order from the fragment hierarchy (setList), 1 from the generator's
     * own sequence.
     */
    int PSEQGENSTRAT           = 1;
    boolean preoptAnytime      = true;
    // ------------- parameters for Opt3D ---------------------------------
    int OPT_TO_USE             = 48;
    boolean NEWREFINE          = false;
    // ------------- internal data for the generation from the splitted mol
    SelectionMolecule molfrag;
    /**
     * Static, so the progress observer and counter are shared by all instances.
     */
    public static ProgressObserver po = null;
    public static int postep = 0;

    // functionality parameters
    debugPrintout   debug              = new  debugPrintout();
    boolean         OPT_DREIDING_MINKOWSKI  = false; // run minkowskin PE optimization at the end
    boolean         MERGETOBUILDMOL    = false;
    /**
     * Absolute squared-distance residual below which no new dimension is opened.
     */
    public static double MINEXT = 0.01;
//    -----------------------MAKECOORDS --------------------------------------------------------------

    double[][][] makeCoords(double[][] d2,                  // metrid
                            double[][] d2flag,              // metric with additional set integer info
                            BitSet[]   setList,             // bitset array for the fragments
                            int[][]    btab,                // bond tab
                            int[][]    ctab,                // connection tab
                            SelectionMolecule molecule)     // molecule
    {
        // Embeds the nodes of a squared-distance matrix in a space whose axes each carry a sign
        // (+1 or -1), node by node in placement order. New axes are opened when a distance cannot
        // be met in the current space. The result is {coordinates, {axis signs}}.
        debug.unwindTo(0);
        debug.println("makeCoords() invoked.");

        // d2 is a packed upper triangle: row i holds distances from node i to nodes i+1 and up, so
        // there are d2.length+1 nodes. Example: 4 nodes give rows of length 3, 2, 1, and d2[1][0]
        // is the pair (1, 2).
        int totalNodes = d2.length+1;
        double[][]  metric   = new double[totalNodes][totalNodes];
        double[][]  metFlags = new double[totalNodes][totalNodes];
        int         step     = 2;
        debug.println("Total nodes: "+totalNodes);

        // Expand the packed upper triangular distance matrix into a full square matrix;
        // the flags are stored symmetrically
        for (int i = 0; i < d2.length; i++)
        {
            for (int j=0; j<d2[i].length; j++)
            {
                // Zero entries are treated as unknown distances and leave both matrices at 0.
                if (d2[i][j] != 0)
                {
                    setDistance(metric, i, j+i+1,   d2[i][j]  );
                    metFlags[i][j+i+1] = d2flag[i][j];
                    metFlags[j+i+1][i] = d2flag[i][j];
                }
            }
        }
        debug.beginSection("Given distance square matrix");
        debug.printMatrix(metric);
        debug.endSection();

        debug.beginSection("Given distance square matrix flags");
        debug.printMatrix(metFlags);
        debug.endSection();

        // place coordinate space into the m multidim
        multiDim m = new multiDim(totalNodes, totalNodes*3);
        int[]  nodeToStep;   // index: node
        int[]  stepToNode;
        boolean[] partialFlags;
        m.getLastIndex();
        m.rows = totalNodes;           // it should be the same!
        new subSpace(m);
        int[] f = new int[totalNodes];
        // Here -1 marks a node without coordinates and 1 a placed node. Only placed nodes are
        // tested for low distances.
        for (int i=0; i < totalNodes; ++i) f[i] = -1;

        // Place the points into the high dim. space
        coordGen gen = new coordGen(molecule, metric, metFlags,m,f);
        switch (PSEQGENSTRAT) {
          case 0: gen.computeHierarchy(setList); break;
          case 1: gen.generatePlacementSequence();
            break;
        }
        stepToNode = gen.stepToNode;
        nodeToStep = gen.nodeToStep;
        partialFlags = gen.partialFlags;

        // setup initial system
        if (totalNodes > 0) {
            m.clearRow(stepToNode[0]); f[stepToNode[0]] = 1;
            debug.beginSection("STEP "+0+" Place node #"+stepToNode[0]);
            debug.printVector(m.getRow(stepToNode[0]));
            debug.endSection();
            if (MERGETOBUILDMOL) dumpMolecule(m,nodeToStep,0,molecule);
        }
        if (totalNodes > 1) {
            // The second node lies on axis 0 at sqrt|d|, and axis 0 takes the sign of d, so its
            // weighted squared norm reproduces d even when d is negative. Example: d = -4 gives
            // coordinate 2 and sign -1, so -1*2^2 = -4.
            m.setValue(stepToNode[1],0, Math.sqrt(Math.abs(metric[stepToNode[0]][stepToNode[1]])));
            f[stepToNode[1]] = 1;
            m.setComponent(0,(metric[stepToNode[0]][stepToNode[1]] > 0 ? 1 : -1));
            debug.beginSection("STEP "+1+" Place node #"+stepToNode[1]);
            debug.printVector(m.getRow(stepToNode[1]));
            debug.endSection();
            if (MERGETOBUILDMOL) dumpMolecule(m,nodeToStep,1,molecule);
        }

        boolean rearranged = false;
        // metric is complete, start to place any other points after the initial system
        for (step = 2; step < totalNodes; ++step) {
            int xi = stepToNode[step];        // point currently being placed
            debug.unwindTo(0);
            debug.beginSection("STEP "+step+" Place node #"+xi);

            // ------ Gather neighbours for this node
            int[] neig = getNeighbours(xi,step,metric,ctab,nodeToStep);
            debug.beginSection("Connected and processed nodes");
            debug.printIntVector(neig);
            debug.endSection();

            //-----Select three neighbours for processing:
            boolean didStereoBox = false;
            // && binds tighter than ||. The test is therefore (more than 3 neighbours and the
            // fourth has flag >= 2) or exactly 3 neighbours.
            if (neig.length > 3 && metFlags[xi][neig[3]]>=2 || neig.length==3)
            {
                // look if its a stereobox
                int first = neig[0];
                if (getParity(molecule.getAtom(first)) != 0)
                {
                    int max = 0;
                    int[] backbone = new int[3];
                    for (int k = 0; k < ctab[first].length; k++)
                    {
                        int otherNeig = ctab[first][k];
                        if (nodeToStep[otherNeig] < step)
                        {
                            ++max;
                            // max counts every placed neighbour of the first node, but only slots
                            // 1 and 2 are filled. Slot 0 is set to the first node itself, and the
                            // stereo base is used only when exactly two placed neighbours exist.
                            if (max <= 2) backbone[max] = otherNeig;
                        }
                    }
                    if (max == 2)
                    {
                        backbone[0] = first;
                        neig = backbone;
                        didStereoBox = true;
                        debug.beginSection("New connected and processed nodes for chkParity");
                        debug.printIntVector(neig);
                        debug.endSection();
                    }
                }
            }

            // Flag values: 0 is not yet handled, 1 is satisfied and part of the base, 2 is
            // postponed to refinement.
            int[] flag = new int[neig.length];
            for (int i = 0; i < flag.length; i++) { flag[i] = 0; }
            // xi starts on its first neighbour, with the whole squared distance to it as the
            // residual still to be realized orthogonally.
            double[] xi_vector = m.getRow(neig[0]);   // get first conn point position
            double d2res = metric[neig[0]][xi];       // remaining metric
            flag[0] = 1;
            debug.beginSection("Xi placed to its first neighbour (#"+neig[0]+")");
            debug.printVector(xi_vector);
            debug.endSection();
            boolean needRefinement = false;
            double[][] oblique;
            // place the same point for remaining neighbouring nodes too and optimize
            // the position of the point in subspace
            oblique = new double[0][0];
            for (int i = 1; i < neig.length; i++)
            {
                int neighbour = neig[i];
                debug.unwindTo(1);
                debug.beginSection("Look for neighbor #"+neighbour);
                debug.beginSection("coordinates");
                debug.printVector(m.getRow(neighbour));
                debug.endSection();
                double d2ij = metric[xi][neighbour];
                // Preserve d2ij for the case of rejecting the orthogonal candidate found
                // to be nonorthogonal to one of the neighbours (occurs in case of
                // heavily constrained systems)
                double d2ijBackup = d2ij;
                debug.println("d2ij: " + formatNumber(d2ij)+" d2res: "+formatNumber(d2res));

                int realPart = 0;
                // Only neighbours with flag 1 span the base. Postponed ones (flag 2) are left out.
                for (int j=0; j<i; ++j) if (flag[j]==1) ++realPart;
                int[] baseIndices = new int[realPart];  // Indices subset for sub space
                int itemp = 0;
                for (int j=0; j<i; ++j) if (flag[j]==1)
                {
                    baseIndices[itemp] = neig[j];
                    ++itemp;
                }
                double[][] subBase    = m.buildBasisMatrix(baseIndices);
                debug.beginSection("Generate sub base");
                debug.println("Neighbour index for base generation:");
                debug.printIntVector(baseIndices);
                debug.println("Processed neighbors sub-space:");
                debug.printMatrixWithHeader(subBase,m.getVector());
                debug.endSection();

                // find vector dw, which is perpendicular to each of the sub base
                // vectors on the Minkowski-scalar product

                // project the neighbour's offset from xi out of the sub base
                double[] xw = Vector3D.subtract(m.getRow(neighbour),xi_vector);

                // Projection under the signed scalar product, in the style of Gram-Schmidt. Each
                // removed component also comes off d2ij as coeff^2/norm, so d2ij ends up as the
                // squared distance left in the orthogonal part.
                for (int ineig=0; ineig < subBase.length; ++ineig)
                {
                    double coeff = Vector3D.tripleDotMin(subBase[ineig],xw,m.getVector());
                    xw = Vector3D.subtract(xw, Vector3D.scale(coeff/Vector3D.tripleDotMin(subBase[ineig],subBase[ineig],m.getVector()),subBase[ineig]));
                    d2ij = d2ij - coeff*coeff/Vector3D.tripleDotMin(subBase[ineig],subBase[ineig],m.getVector());
                }

                double[] dw = xw;
                debug.beginSection("Orthogonal candidate");
                debug.println("length: "+formatNumber(Vector3D.weightedSqNorm(dw,m.getVector())));
                debug.println("d2res:  "+formatNumber(d2res));
                debug.printVector(m.getVector());
                debug.printVector(dw);
                debug.endSection();
                boolean orthogonalityError = false;
                double[] ref;

                // computationally only near orthogonal placements are checked:
                // when the candidate is not orthogonal, it is replaced by 0
                // and d2ij is reverted
                debug.println("Orthogonal candidate check.");
                ref = m.getRow(neig[0]);
                for (int j=1; j < i; ++j)
                {
                    if (flag[j] == 1)
                    {
                        double dotProd = Vector3D.tripleDotMin(Vector3D.subtract(m.getRow(neig[j]),ref),dw,m.getVector());
                        // The tolerance is absolute, so it does not scale with coordinate size.
                        if (Math.abs(dotProd) > 0.0001)
                        {
                            debug.beginSection("Orthogonality error!");
                            debug.error("ORTHOGONAL CANDIDATE NOT ORTHOGONAL");
                            debug.println("TO "+neig[0]+"-"+neig[j]);
                            debug.println("Scalar prod:"+debugPrintout.formatDouble(dotProd));
                            // Generate the debug state
                            debug.println("Overlap matrix:");
                            double[][] overlapMx = new double[subBase.length][subBase.length];
                            for (int a=0; a<subBase.length;++a) {
                                for (int b=0;b<subBase.length; ++b) {
                                    overlapMx[a][b]             = Vector3D.tripleDotMin(subBase[a],subBase[b],m.getVector());
                                }}
                            debug.printMatrix(overlapMx);
                            orthogonalityError = true;
                            debug.printRule();

                            // base system with the current neighbour added
                            realPart = 0;
                            for (int jno=0; jno<i; ++jno) if (flag[jno]==1) ++realPart;
                            int[] baseIndices2 = new int[realPart+1];
                            int itemp2 = 0;
                            for (int jno=0; jno<i; ++jno) if (flag[jno]==1)
                            {
                                baseIndices2[itemp2] = neig[jno];
                                ++itemp2;
                            }
                            baseIndices2[itemp2] = neighbour;
                            double[][] trs = m.toMatrix();
                            double[][] otherSystem = findBaseJacobi(trs,m.getVector(),baseIndices2);
                            debug.println("Generate sub base");
                            debug.println("Neighbour index for base generation:");
                            debug.printIntVector(baseIndices2);
                            debug.println("sub-space:");
                            debug.printMatrixWithHeader(otherSystem,m.getVector());
                            debug.printRule();
                            multiDim baseDim = new multiDim(otherSystem,m.getVector());
                            multiDim coeffs = new multiDim(baseIndices2.length-1,otherSystem.length);
                            for (int i2 = 0; i2 < otherSystem.length; i2++)
                            {
                                coeffs.setComponent(i2,Vector3D.weightedSqNorm(otherSystem[i2],m.getVector()));
                            }
                            for (int i2 = 1; i2 < baseIndices2.length; i2++){
                                debug.println(baseIndices2[0]+" -> "+baseIndices2[i2]);
                                double[] vc = baseDim.projectCoefficients(Vector3D.subtract(m.getRow(baseIndices2[i2]),m.getRow(baseIndices2[0])));
                                debug.printVector(vc);
                                coeffs.setRow(i2-1,vc);
                            }
                            debug.printRule();
                            coeffs.debugPrint(debug);
                            debug.endSection();
                        }
                    }
                }
                // Zeroing dw makes normSq_r 0, so this neighbour can only be accepted by the d2ij
                // == d2res test or else postponed with flag 2.
                if (orthogonalityError) { Vector3D.zero(dw); d2ij = d2ijBackup; }

                double normSq_r = Vector3D.tripleDotMin(dw,dw,m.getVector());
                // This is the case when point can be placed at surface of
                // the hyperspace.
                if (Math.abs(normSq_r) > 0.2)
                {
                    // This is the step t along dw that keeps the distance to this neighbour equal
                    // to d2ij. Solving (1-t)^2*s + (d2res - s*t^2) = d2ij gives t = (d2res - d2ij
                    // + s)/(2s). Example: d2res = 4, d2ij = 4, s = 4 gives t = 0.5.
                    double normFactor = (d2res - d2ij + normSq_r) / (2 * normSq_r);
                    xi_vector = Vector3D.add(xi_vector,Vector3D.scale(normFactor,dw));
                    flag[i] = 1;
                    // The move is orthogonal to the base already used, so distances to earlier
                    // neighbours hold as long as the residual shrinks by s*t^2. In the example the
                    // residual goes from 4 to 3.
                    d2res -= normSq_r*normFactor*normFactor;
                    debug.beginSection(" Xi after movement");
                    debug.printVector(xi_vector);
                    debug.endSection();
                    m.setRow(xi,xi_vector);
                }
                // Special case when d2ij == d2res, then we have already
                // reached the point:
                else if (Math.abs(d2ij-d2res) < 0.01) {
                    debug.println("d2ij == d2res, done for this node");
                    flag[i] = 1;
                }
                else
                {
                    // no placement now, this neighbour is refined later
                    flag[i] = 2;
                    needRefinement = true;
                    debug.println("ROUND1 failed, need to refine.");
                    debug.println("d2ij="+formatNumber(d2ij)+" d2res="+formatNumber(d2res)+" d2ij-d2res="+(d2ij-d2res));
                }

                // check every neighbouring node only after the last one
                if (i == neig.length-1)
                {
                    debug.unwindTo(1);
                    debug.printRule();
                    debug.beginSection("Looking for dist. mismatch");
                    debug.println(" d2res:"+formatNumber(d2res));
                    for (int j=0; j < neig.length; ++j)
                    {
                        if (flag[j] == 1)
                        {
                            // Adding d2res accounts for the part of the distance that xi still has
                            // to cover outside the current space.
                            double d2rect = Vector3D.weightedSqNorm(Vector3D.subtract(m.getRow(neig[j]),xi_vector),m.getVector()) + d2res;
                            if (Math.abs(d2rect - metric[xi][neig[j]]) > 0.01)
                            {
                                debug.error(
                                "Metrid for node #"+neig[j]+" (from actual #"+xi+") doesnt match. Actual:"+formatNumber(d2rect)+" Required: "+formatNumber(metric[xi][neig[j]]));
                            }
                        }
                    }
                    debug.endSection();
                    debug.printRule();

                    // placed, unconnected nodes that would get closer than 1 are
                    // given a distance of 1 and taken as further neighbours
                    debug.beginSection("Looking for low metrides");
                    debug.println("d2res: "+formatNumber(d2res));
                    for (int k=0; k < totalNodes; ++k)
                    {
                        if (k != xi && !isConnected(metric,k,xi) && f[k] == 1)
                        {
                            double d2rect = Vector3D.weightedSqNorm(Vector3D.subtract(m.getRow(k),xi_vector),m.getVector()) + d2res;
                            // Placed nodes that are not connected to xi get at least a squared
                            // distance of 1.
                            if (d2rect < 1.0)
                            {
                                debug.println("Metrid for node #"+k+" (from actual #"+xi+") would be "+formatNumber(d2rect)+". Set it to "+1.0);
                                setDistance(metric, k, xi, 1.0);
                                // The extra neighbour gets flag 0 and is then treated like any
                                // other neighbour against the new distance of 1.
                                int[] newNeig = new int[neig.length+1];
                                int[] newFlag = new int[neig.length+1];
                                for (int j=0; j < neig.length; ++j)
                                {
                                    newNeig[j] = neig[j];
                                    newFlag[j] = flag[j];
                                }
                                newNeig[neig.length] = k;
                                neig = newNeig;
                                flag = newFlag;
                            }
                        }
                    }
                    debug.endSection();
                    debug.printRule();
                }
            } // of actual point-placing block

            debug.println("Finalize placement");
            debug.beginSection("Coordinates and metric for the system");
            debug.printLabeledMatrix(m.toMatrix(),m.getVector(),stepToNode,f);
            debug.endSection();

            if (needRefinement)
            {
                if (NEWREFINE) {
                    debug.beginSection("New refinement");
                    debug.println("d2res = "+formatNumber(d2res));
                    debug.println("Neighbor flag array:");
                    debug.printIntVector(flag);

                    double[] sums = new double[neig.length];
                    for (int i3 = 0; i3 < neig.length; ++i3)
                    {
                        int node = neig[i3];
                        if (flag[i3] == 2)
                        {
                            // This is measured before xi gets its new columns, so d2res is
                            // subtracted explicitly here.
                            double distMismatch = metric[xi][node] - Vector3D.weightedSqNorm(Vector3D.subtract(m.getRow(xi),m.getRow(node)),m.getVector()) - d2res;
                            sums[i3] = distMismatch;
                        }
                    }

                    double sigMismSq = 0;
                    for (int i3 = 0; i3 < neig.length; ++i3)
                    { sigMismSq += sqr(sums[i3]); }
                    sigMismSq += sqr(d2res);
                    // d2big^2 - d2small^2 = (d2big + d2small)(d2big - d2small) = quartRoot *
                    // d2res/quartRoot = d2res, so xi's two new coordinates (signs +1 and -1) add
                    // exactly d2res. Example: d2res = 3 and no mismatches gives quartRoot = 1.732,
                    // d2big = 1.732, d2small = 0.
                    double quartRoot = Math.sqrt(Math.sqrt(sigMismSq));
                    double d2big   = 0.5*quartRoot + d2res / (2 * quartRoot);
                    double d2small = 0.5*quartRoot - d2res / (2 * quartRoot);

                    // Assign coordinates to xi by new method (two coordinates)
                    int newDim1 = m.getLastIndex();
                    int newDim2 = m.getLastIndex();
                    m.setComponent(newDim1,1);
                    m.setComponent(newDim2,-1);
                    m.setValue(xi,newDim1,d2big);
                    m.setValue(xi,newDim2,d2small);

                    for (int i3 = 0; i3 < neig.length; ++i3)
                    {
                        int node = neig[i3];
                        if (flag[i3] == 2)
                        {
                            // Setting -c and +c in the +1 and -1 columns cancels the node's own
                            // contribution. The cross terms add 2*c*quartRoot = sums[i3], which is
                            // this node's mismatch left over after d2res.
                            double coordVector = sums[i3] / (2 * quartRoot);

                            m.setValue(node,newDim1,-coordVector);
                            m.setValue(node,newDim2,+coordVector);

                            debug.println("Refined neighbour node #"+node+" with coordinates "+formatNumber(coordVector));

                            flag[i3] = 1;
                        }
                    }

                    f[xi] = 1; // we gave coordinates
                    debug.endSection();

                    debug.beginSection("Looking for dist. mismatch");
                    debug.println(" d2res:"+formatNumber(d2res));
                    for (int j=0; j < neig.length; ++j)
                    {
                        if (flag[j] == 1)
                        {
                            double d2rect = Vector3D.weightedSqNorm(Vector3D.subtract(m.getRow(neig[j]),m.getRow(xi)), m.getVector());
                            if (Math.abs(d2rect - metric[xi][neig[j]]) > 0.01)
                            debug.error(
                            "Metrid for node #"+neig[j]+" (from actual #"+xi+") doesnt match. Actual:"+formatNumber(d2rect)+" Required: "+formatNumber(metric[xi][neig[j]]));
                        }
                    }
                    debug.endSection();
                } else if (Math.abs(d2res) > 1)
                {
                    debug.beginSection("Open 2 new dimensions");
                    debug.println("d2res = "+formatNumber(d2res));
                    // The two calls must yield distinct columns, since both are written below.
                    int newDim1 = m.getLastIndex();
                    int newDim2 = m.getLastIndex();
                    double squareRootOfDelta = Math.sqrt(Math.abs(d2res));
                    double signOfDelta       = 1;
                    if (d2res < 0)
                        signOfDelta = -signOfDelta;
                    // The sign of the column is the sign of d2res, so sqrt|d2res| squared and
                    // weighted gives d2res back.
                    m.setValue(xi,newDim1,squareRootOfDelta);
                    m.setComponent(newDim1,signOfDelta);
                    m.setComponent(newDim2,-signOfDelta);
                    // xi's new coordinate and both signature signs are set before this loop, so
                    // the weighted norm below already includes d2res. A postponed neighbour gets
                    // the same value c in both new columns; its own contribution there cancels
                    // (s*c^2 - s*c^2 = 0), and the cross term lowers its squared distance to xi by
                    // 2*s*sqrt|d2res|*c, which lands it exactly on metric[xi][node].
                    for (int i3 = 1; i3 < neig.length; ++i3)
                    {
                        int node = neig[i3];
                        if (flag[i3] == 2)
                        {
                            // The loop starts at 1 because neig[0] always has flag 1 and never
                            // needs refinement.
                            double srsq = metric[xi][node];
                            double coordVector =
                                    (Vector3D.weightedSqNorm(Vector3D.subtract(m.getRow(xi),m.getRow(node)),m.getVector()) - srsq)
                                    / (2 * signOfDelta * squareRootOfDelta);
                            m.setValue(node,newDim1,coordVector);
                            m.setValue(node,newDim2,coordVector);
                            debug.println("Refined neighbour node #"+node+" with coordinates "+formatNumber(coordVector));
                            flag[i3] = 1;
                        }
                    }
                    f[xi] = 1; // we gave coordinates

                    debug.endSection();
                } else {

                    debug.beginSection("open 3 new dimension");
                    debug.println("d2res = "+formatNumber(d2res)+" and the refinement ");
                    int indexOfNewDim1 = m.getLastIndex();
                    int indexOfNewDim2 = m.getLastIndex();
                    int indexOfNewDim3 = m.getLastIndex();

                    // xi gets a = 2 + d/8 in a +1 column and b = 2 - d/8 in a -1 column, so a^2 -
                    // b^2 = d2res. Example: d2res = 0.8 gives 2.1^2 - 1.9^2 = 0.8. With |d2res| <=
                    // 1, b stays in [1.875, 2.125], so the division below is never by zero.
                    double dimd2res = d2res / 8;
                    m.setValue(xi,indexOfNewDim1,(2 + dimd2res));
                    m.setValue(xi,indexOfNewDim2,(2 - dimd2res));
                    m.setComponent(indexOfNewDim1,1);
                    m.setComponent(indexOfNewDim2,-1);
                    m.setComponent(indexOfNewDim3,1);
                    // As in the two-dimension case, xi's values and the three signs are set first,
                    // so the norm below already holds d2res. The neighbour gets g in the -1 and +1
                    // columns: its own part cancels, and the cross term adds 2*b*g, with b = 2 -
                    // d2res/8, which closes the gap to metric[xi][node].
                    for (int i3=1; i3<neig.length; ++i3)
                    {
                        int node = neig[i3];
                        if (flag[i3] == 2)
                        {
                            double gigaLogi = ( (metric[xi][node]
                                                -Vector3D.weightedSqNorm(Vector3D.subtract(m.getRow(xi),m.getRow(node)),m.getVector()) )  / (2 * m.value(xi,indexOfNewDim2)) );
                            m.setValue(node,indexOfNewDim2,gigaLogi);
                            m.setValue(node,indexOfNewDim3,gigaLogi);
                            debug.println("Refined neighbour node #"+node+" with coordinates "+formatNumber(gigaLogi));
                            flag[i3] = 1;
                        }
                    }
                    f[xi] = 1; // we gave coordinates

                    debug.endSection();
                }
            }
            else if (!(Math.abs(d2res) < MINEXT))
            {
                // move point on the hyperspace in a proper direction
                boolean letsMovePoint      = false;
                double[] xi_cuvector       = new double[1];

                debug.beginSection("Try to find an in-space dir.");
                coordGen tmpGen = new coordGen(molecule, metric, metFlags, m, f);
                debug.println("Generating in-space orthogonals");
                tmpGen.selectAndFinish(neig,flag);
                debug.println("Subspace base:");
                tmpGen.space.vectors.debugPrint(debug);

                debug.println("In-space orthogonals:");
                tmpGen.space.orthogonal.debugPrint(debug);
                debug.beginSection("Subspace dot orthogonals");
                for (int ic = 0; ic < tmpGen.space.vectors.rows; ++ic)
                for (int jc = 0; jc < tmpGen.space.orthogonal.rows; ++jc)
                { debug.println(ic+" "+jc+" "+Vector3D.tripleDotMin(tmpGen.space.vectors.getRow(ic),tmpGen.space.orthogonal.getRow(jc),m.getVector())); }
                debug.endSection();
                int[] ff=new int[2*tmpGen.space.orthogonal.rows];

                for (int ec = 0; ec < tmpGen.space.orthogonal.rows; ++ec)
                {
                    // d+ for + vector and d- for -vector
                    double xi_cut[] = Vector3D.add(xi_vector,Vector3D.scale(Math.sqrt(Math.abs(d2res)),tmpGen.space.orthogonal.getRow(ec)));
                    if (!didStereoBox)
                        ff[2*ec] = tmpGen.classifyAtom(xi_cut,xi);
                    else
                    {
                        // Prevent parity changing: no classification for the orthogonals
                        ff[2*ec] = 0;
                        debug.println("Special parity preserving mode.");
                    }

                    if (!chkWayToGo(
                            m.toMatrix(),
                            m.getVector(),
                            xi,
                            xi_vector,
                            tmpGen.space.orthogonal.getRow(ec),
                            tmpGen.selectedIndices(),
                            tmpGen.mol.getBtab(),
                            tmpGen.mol.getCtab())
                       )
                    { ff[2*ec] = ff[2*ec]|16; }

                    xi_cut = Vector3D.subtract(xi_vector,Vector3D.scale(Math.sqrt(Math.abs(d2res)),tmpGen.space.orthogonal.getRow(ec)));
                    // d-
                    if (!didStereoBox)
                        ff[2*ec+1] = tmpGen.classifyAtom(xi_cut,xi);
                    else
                    {
                        ff[2*ec+1] = 0;
                        debug.println("Special parity preserving mode.");
                    }

                    if (!chkWayToGo(
                            m.toMatrix(),
                            m.getVector(),
                            xi,
                            xi_vector,
                            Vector3D.negate(tmpGen.space.orthogonal.getRow(ec)),
                            tmpGen.selectedIndices(),
                            tmpGen.mol.getBtab(),
                            tmpGen.mol.getCtab())
                       )
                    { ff[2*ec+1] = ff[2*ec+1]|16; }
                }
                debug.println("Error flag array:");
                debug.printIntVector(ff);

                // (conservative) try if there is a possibility to
                // generate coordinates by keeping up the layer just
                // 1 point further in the hyperspace
                for (int ec3 = 0; ec3 < ff.length; ++ec3)
                {     // ec3 index is a linear indexing of ec and ec+1
                    if (ff[ec3] == 0)
                    {
                        int ec2 = (int)(ec3/2); // paired indexing
                        if (ec3%2 == 0) {
                            xi_cuvector = Vector3D.add(xi_vector,Vector3D.scale(Math.sqrt(Math.abs(d2res)),tmpGen.space.orthogonal.getRow(ec2)));
                            letsMovePoint = true;
                        }
                        else {
                            xi_cuvector = Vector3D.subtract(xi_vector,Vector3D.scale(Math.sqrt(Math.abs(d2res)),tmpGen.space.orthogonal.getRow(ec2)));
                            letsMovePoint = true;
                        }
                    } }

                if (letsMovePoint)
                {
                    debug.println("Found in-space orthogonal:");
                    debug.printVector(xi_cuvector);
                }
                debug.endSection();

                if (letsMovePoint) {
                    m.setRow(xi,xi_cuvector);
                    f[xi] = 1;
                    debug.println("Found proper orthogonal way without opening new dim for d2res = "+formatNumber(d2res));
                } else {
                    // This opens one new column whose sign is that of d2res, so xi's coordinate
                    // sqrt|d2res| adds exactly d2res. The side, + or -, is the one chkWayToGo
                    // accepts; otherwise the other side is used.
                    int dimNum = m.getLastIndex();
                    m.setComponent(dimNum,(d2res < 0) ? -1 : 1);
                    double[] coord = new double[m.cols];
                    coord[dimNum] = Math.sqrt(Math.abs(d2res));
                    int test1N = 0;
                    for (int i2 = 0;  i2<flag.length; ++i2) if (flag[i2] == 1) ++test1N;
                    int[] test1dx = new int[test1N];
                    int test1P = 0;
                    for (int i2 = 0;  i2<flag.length; ++i2) if (flag[i2] == 1) test1dx[test1P++]=neig[i2];

                    int test2N = 0;
                    for (int i2 = 0;  i2<flag.length; ++i2) if (flag[i2] == 1) ++test2N;
                    int[] test2dx = new int[test2N];
                    int test2P = 0;
                    for (int i2 = 0;  i2<flag.length; ++i2) if (flag[i2] == 1) test2dx[test2P++]=neig[i2];

                    double[] plc = m.getRow(xi);
                    if (chkWayToGo(
                            m.toMatrix(),
                            m.getVector(),
                            xi,
                            plc,
                            coord,
                            test2dx,
                            btab,
                            ctab)
                       )
                    { m.setRow(xi,Vector3D.add(m.getRow(xi),coord)); }
                    else { m.setRow(xi,Vector3D.subtract(m.getRow(xi),coord)); }
                    f[xi] = 1;
                    debug.println("Open 1 new dimension for d2res = "+formatNumber(d2res));
                } // end of single new dimension opening block
            }
            else
            {
                // A residual below MINEXT is dropped, leaving that much distance error.
                f[xi] = 1;
                debug.println("Placement done, no need to refine");
            }

            if (debug.isVerbose(2))
            {
                debug.beginSection("Looking for distance mismatches:");
                for (int j=0; j < neig.length; ++j)
                {
                    double d2rect = Vector3D.weightedSqNorm(Vector3D.subtract(m.getRow(neig[j]),m.getRow(xi)),m.getVector());
                    if (Math.abs(d2rect - metric[xi][neig[j]]) > 0.01)
                    debug.println("ERROR! Metrid for node #"+neig[j]+" (from actual #"+xi+") doesnt match. Actual:"+formatNumber(d2rect)+" Required: "+formatNumber(metric[xi][neig[j]])+" difference="+(d2rect-metric[xi][neig[j]]));
                }
                debug.endSection();
            }

            debug.beginSection("Coordinates and metric for the system");
            debug.printLabeledMatrix(m.toMatrix(),m.getVector(),stepToNode,f);
            debug.endSection();

            // Partial optimization
            if (DOPARTIALOPT && m.cols>3 && (partialFlags[xi] || preoptAnytime))
            {
                debug.beginSection("Doing partial optimization");
                if (!rearranged)
                {
                    double[][][] circ = new double[2][1][1];
                    circ[0] = m.toMatrix();                      // subspace base vectors
                    circ[1][0] = m.getVector();                  // subspace scalar products
                    if (DOREARRANGE)
                    {
                        debug.beginSection("Call Jacobi rearrangement");
                        debug.println("Invoke Jacobi based system rearrangement.");

                        double[][][] uachus = rearrangeSystem(circ,stepToNode,f);
                        debug.printLabeledMatrix(uachus[0],uachus[1][0],stepToNode,f);
                        debug.endSection();
                        m = new multiDim(uachus[0],uachus[1][0]);
                    }
                }
                debug.println("Invoke optimization");
                double[][] dlc;
                dlc = new double[1][0];
                double[][] optimizable = m.toMatrix();
                dlc[0] = m.getVector();
                debug.printLabeledMatrix(m.toMatrix(),m.getVector(),stepToNode,f);
                debug.printRule();
                debug.printRule();
                partialOptimizatioToRedD(molfrag,optimizable,dlc,d2,d2flag,setList,f,dlc[0].length,3);
                m = new multiDim(optimizable,dlc[0]);
                debug.printLabeledMatrix(m.toMatrix(),m.getVector(),stepToNode,f);
                debug.endSection();
            }

            if (MERGETOBUILDMOL)
            {
                dumpMolecule(m,nodeToStep,step,molecule);
            }

            if (po != null) po.setProgressValue(++postep);

        }

        debug.endSection();

        if (debug.isVerbose(1))
        {
            checkDistances(metric,m.toMatrix(),m.getVector());

            double[][] x = new double[totalNodes][totalNodes];
            for (int z=0; z < totalNodes; ++z)
            {
                for (int y=0; y < totalNodes; ++y)
                {
                    double r = Vector3D.weightedSqNorm(Vector3D.subtract(m.getRow(z),m.getRow(y)),m.getVector());
                    // The signed root keeps negative squared distances visible as negative values.
                    x[z][y] = (r < 0) ? -Math.sqrt(Math.abs(r)) : Math.sqrt(Math.abs(r));
                }
            }
            debug.beginSection("Recalculated distance square square root mx:");
            debug.printMatrix(x);
            debug.endSection();
        }

        // Print resultant base
        debug.beginSection("Coordinates and metric for the system:");
        debug.printLabeledMatrix(m.toMatrix(),m.getVector(),stepToNode,f);
        debug.endSection();

        // do the rearrangement
        double[][][] requested = new double[2][1][1];
        requested[0] = m.toMatrix();
        requested[1][0] = m.getVector();

        // When partial optimization is on, rearrangement is done inside the loop instead.
        if (DOREARRANGE && !DOPARTIALOPT)
        {
            debug.println("Invoke Jacobi based system rearrangement.");
            requested = rearrangeSystem(requested,stepToNode,f);
            debug.beginSection("Rearranged system:");
            debug.printLabeledMatrix(requested[0],requested[1][0],stepToNode,f);
            debug.endSection();
            if (OPT_DREIDING_MINKOWSKI) {
                debug.beginSection("Optimize system");
                myMolecule mymol = new myMolecule(molecule, (debug.enabled) ? debug : null);
                debug.beginSection("Given molecule:");
                mymol.printDebugInfo(debug);
                debug.endSection();

                //---------Generate placement sequence-----------
                FuseCommandSequence seq;
                seq = new FuseCommandSequence(mymol,debug, 3);

                if (debug.enabled)
                {
                    debug.beginSection("Generated sequence:");
                    seq.printReferenceSequence(debug);
                    debug.endSection();
                }

                FragmentStore store;
                store = new FragmentStore(seq,1);

                FragmentOptimizer forr = new FragmentOptimizer(store,mymol.atomCount - 2,
                                                               null,null);

                // Setup the dimension-up fragment optimizer object and set a coordinate space for initial point
                forr.setup(m,true,m.cols);

                debug.beginSection("Fragment optimizer:");
                forr.printDebug(debug);
                debug.endSection();

                // Run Optimization within a dimension-up space
                Opt3D.MMOptimization MMOpt;

                MMOpt = new Opt3D.MMOptimization(forr, debug);

                new Optimization(MMOpt).minimizeWithMode(OPT_TO_USE);
                debug.endSection();
            }
        }

        if (debug.isVerbose(1))
        {
            checkDistances(metric,requested[0],requested[1][0]);
        }

        return requested;
    }


}
