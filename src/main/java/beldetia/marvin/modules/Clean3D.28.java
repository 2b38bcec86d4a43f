package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.SelectionMolecule;

public class Clean3D extends MarvinModule implements CallbackIface {

    debugPrintout debug = new debugPrintout();

    public class coordGen {

        public SelectionMolecule mol;
        public multiDim coords;
        public double[][] dist;
        public double[][] metricFlags;
        public int atomCount;
        /**
         * stepToNode and nodeToStep are inverse maps between placement step and atom index, and -1
         * means "not placed". partialFlags is indexed by step, not by atom.
         */
        public int[] stepToNode;
        public int[] nodeToStep;
        public boolean[] partialFlags;
        static final int FLAG_FOUR = 4;
        public subSpace space;

        /**
         * Builds the order in which atoms are placed: a central atom at step 0, then layers of
         * unplaced atoms bonded to already placed ones. Fills stepToNode, nodeToStep and
         * partialFlags, and does nothing when allocate() returns false.
         */
        void generatePlacementSequence() {
            if (allocate()) {
                int topAtom;
                int topAtomBonds;
                int topAtomMetrds;
                int atomBonds;
                int atomMetrds;
                int[][] btab = mol.getBtab();
                int[][] ctab = mol.getCtab();
                debug.beginSection("Generate placement sequence");
                debug.beginSection("Bond table");
                debug.printIntMatrix(btab);
                debug.endSection();
                debug.beginSection("Connection table");
                debug.printIntMatrix(ctab);
                debug.endSection();

                int step = 0;

                // -1 is the "unplaced" marker that every test below relies on, so all three arrays
                // are reset before each run.
                for (int i = 0; i < atomCount; i++) {
                    stepToNode[i] = -1;
                    nodeToStep[i] = -1;
                    partialFlags[i] = false;
                }

                //Placing centrum
                topAtom = 0;
                // Starting at -1 makes atom 0 win even with no bonds, so topAtom is always a real
                // index. Strict comparisons keep the lowest index on a full tie.
                topAtomBonds = -1;
                topAtomMetrds = 0;

                debug.println("<CENTER><B>Locate initial central node</B></CENTER>");
                for (int i = 0; i < atomCount; i++) {
                    atomBonds = ctab[i].length;
                    atomMetrds = 0;
                    for (int j = 0; j < atomCount; j++) {
                        // Any nonzero entry counts as a distance constraint, so a zero entry means
                        // "no constraint" between the pair.
                        if (dist[i][j] != 0) {
                            atomMetrds++;
                        }
                    }
                    if ((atomBonds > topAtomBonds) || (atomBonds == topAtomBonds && atomMetrds > topAtomMetrds)) {
                        topAtom = i;
                        topAtomBonds = atomBonds;
                        topAtomMetrds = atomMetrds;
                    }
                }

                debug.println(new StringBuffer("Central cndidate atom: ").append(topAtom).toString());
                debug.println(new StringBuffer("All bonds defined:     ").append(topAtomBonds).toString());
                debug.println(new StringBuffer("All metrids defined:   ").append(topAtomMetrds).toString());

                debug.println("<CENTER><B>Classify atoms</B></CENTER>");

                //Locating outer chains
                {
                    debug.println("Layered clippping chain atoms and locate in-layer central candidates");
                    boolean inChain[] = new boolean[atomCount];
                    boolean inLayer[] = new boolean[atomCount];
                    for (int i = 0; i < atomCount; i++) {
                        inChain[i] = false;
                    }

                    boolean changed = true;
                    // Peels the molecule like leaves of a tree: each pass marks every atom with at
                    // most one unmarked neighbour. For chain 0-1-2, pass 1 marks 0 and 2, pass 2
                    // marks 1, and pass 3 changes nothing. An atom on a cycle of ctab keeps two
                    // unmarked neighbours and is never peeled.
                    while (changed) {
                        changed = false;
                        // inLayer is computed for all atoms before any is marked, so one pass
                        // peels a whole layer at once instead of cascading along a chain.
                        for (int i = 0; i < atomCount; i++) {
                            int bondFreeCount = 0;
                            for (int j = 0; j < ctab[i].length; j++) {
                                if (!inChain[ctab[i][j]]) {
                                    bondFreeCount++;
                                }
                            }
                            if (bondFreeCount <= 1) {
                                inLayer[i] = true;
                            } else {
                                inLayer[i] = false;
                            }
                        }
                        // Reset per pass, so topAtom ends as the best atom of the last pass that
                        // peeled something, i.e. the innermost chain layer. For chain 0-1-2 that
                        // is atom 1.
                        boolean firstBlood = true;
                        for (int i = 0; i < atomCount; i++) {
                            if (inLayer[i] && !inChain[i]) {
                                inChain[i] = true;
                                changed = true;
                                atomMetrds = 0;
                                for (int j = 0; j < atomCount; j++) {
                                    if (dist[i][j] != 0) {
                                        atomMetrds++;
                                    }
                                }
                                // Compares only within the current pass, since firstBlood resets
                                // the running best at the start of each pass.
                                if (firstBlood || ctab[i].length > topAtomBonds || (ctab[i].length == topAtomBonds && atomMetrds > topAtomMetrds)) {
                                    topAtom = i;
                                    topAtomBonds = ctab[i].length;
                                    topAtomMetrds = atomMetrds;
                                    firstBlood = false;
                                }
                            }
                        }
                        debug.print("Layer atoms: ");
                        for (int i = 0; i < atomCount; i++) {
                            if (inLayer[i]) {
                                debug.print(new StringBuffer().append(i).append(" ").toString());
                            }
                        }
                        debug.newLine();
                        debug.println(new StringBuffer("Central cndidate atom: ").append(topAtom).toString());
                        debug.println(new StringBuffer("All bonds defined:     ").append(topAtomBonds).toString());
                        debug.println(new StringBuffer("All metrids defined:   ").append(topAtomMetrds).toString());
                        debug.newLine();
                    }
                    debug.print("Chain atoms: ");
                    for (int i = 0; i < atomCount; i++) {
                        if (inChain[i]) {
                            debug.print(new StringBuffer().append(i).append(" ").toString());
                        }
                    }
                    debug.newLine();

                    debug.println("<CENTER><B>Ranging atoms</B></CENTER>");
                    debug.println("0:  in outer chain");
                    debug.println("1:  in inter-ring chain");
                    debug.println("2+: in ring");

                    //Ranging atoms
                    int[] rangs = new int[atomCount];
                    // Peeled atoms start at 0 and all others at 1, before ring membership is
                    // added.
                    for (int i = 0; i < atomCount; i++) {
                        rangs[i] = inChain[i] ? 0 : 1;
                    }
                    int[][] sssr = mol.getSSSR();
                    // Rang is 0 for peeled atoms, 1 for unpeeled ones, plus one per SSSR ring
                    // holding the atom. In naphthalene the two shared atoms get 3 and the others
                    // 2. An unpeeled atom in no ring, linking rings, stays at 1.
                    for (int i = 0; i < (sssr.length); i++) {
                        for (int j = 0; j < (sssr[i].length); j++) {
                            rangs[sssr[i][j]]++;
                        }
                    }

                    debug.println("Atom rangs:");
                    debug.print("<TABLE><TR>");
                    for (int i = 0; i < atomCount; i++) {
                        debug.print(new StringBuffer("<TD>").append(i).append("</TD>").toString());
                    }
                    debug.print("</TR><TR>");
                    for (int i = 0; i < atomCount; i++) {
                        debug.print(new StringBuffer("<TD>").append(rangs[i]).append("</TD>").toString());
                    }
                    debug.println("</TR></TABLE>");

                    debug.println("<CENTER><B>Final centrum search</B></CENTER>");

                    //Orderly tidied rangs
                    int coreRang = 0;
                    for (int i = 0; i < atomCount; i++) {
                        atomBonds = ctab[i].length;
                        atomMetrds = 0;
                        for (int j = 0; j < atomCount; j++) {
                            if (dist[i][j] != 0) {
                                atomMetrds++;
                            }
                        }

                        boolean select = false;
                        // Ties are only weighed when coreRang > 0, so rang-0 atoms never replace
                        // the peeling result. In a fully acyclic molecule nothing is selected here
                        // and the centre of the innermost peeled layer stays the centrum.
                        if (coreRang < rangs[i]) {
                            select = true;
                        } else if (coreRang == rangs[i] && coreRang > 0) {
                            if (topAtomBonds < atomBonds) {
                                select = true;
                            } else if (topAtomBonds == atomBonds) {
                                if (atomMetrds > topAtomMetrds) {
                                    select = true;
                                }
                            }
                        }
                        if (select) {
                            topAtom = i;
                            topAtomBonds = ctab[i].length;
                            topAtomMetrds = atomMetrds;
                            coreRang = rangs[i];
                        }
                    }
                    debug.println(new StringBuffer("Central candidate atom: ").append(topAtom).toString());
                    debug.println(new StringBuffer("All bonds defined:     ").append(topAtomBonds).toString());
                    debug.println(new StringBuffer("All metrids defined:   ").append(topAtomMetrds).toString());
                    debug.println(new StringBuffer("Centrum rang:          ").append(coreRang).toString());
                    debug.newLine();
                    debug.newLine();

                    debug.println("<CENTER><B>Iterative layered placement</B></CENTER>");

                    // The centrum always takes step 0, and every later step is an atom bonded to
                    // an earlier one.
                    stepToNode[step] = topAtom;
                    nodeToStep[topAtom] = step;
                    step++;

                    debug.println("Place centrum");
                    debug.newLine();

                    boolean layerAgain = true;
                    // Ends after the first layer that places nothing. Atoms with no bond path to
                    // the centrum never get a placed neighbour, keep -1 in nodeToStep, and leave
                    // step below atomCount.
                    while (layerAgain) {

                        debug.println("Layer start");
                        layerAgain = false;

                        //Searching max.bounded rang
                        int rangToPlace = 0;
                        int maxRang = 0;
                        // topAtomMetrds is reused here as the partner count of the best layer
                        // candidate, not of the centrum.
                        topAtomMetrds = 0;
                        debug.println("<B>Atom parameters:</B>");
                        for (int i = 0; i < atomCount; i++) {
                            if (nodeToStep[i] == -1) {
                                // Counts whatever getNeighbours returns for this atom at the
                                // current step. The inner loop below counts only placed bonded
                                // neighbours.
                                atomMetrds = (getNeighbours(i, step, dist, ctab, nodeToStep)).length;
                                atomBonds = 0;
                                for (int j = 0; j < ctab[i].length; j++) {
                                    if (nodeToStep[ctab[i][j]] > -1) {
                                        atomBonds++;
                                    }
                                }

                                // Atoms without a placed bonded neighbour may still be printed by
                                // nothing here and cannot set rangToPlace, because line 261
                                // requires atomBonds > 0.
                                if (atomBonds > 0) {
                                    debug.print("<TABLE>");
                                    debug.print(new StringBuffer("<TR><TD><B>Atom: ").append(i).append("</B></TD><TD>").
                                        append("</B> Bonds: <B>").append(atomBonds).append("</B> Metrids: <B>").append(atomMetrds).
                                        append("</B> Rang: <B>").append(rangs[i]).append("</B></TD></TR>").toString());
                                    debug.print("<TR><TD></TD><TD>");
                                    for (int j = 0; j < atomCount; j++) {
                                        if (nodeToStep[j] != -1 && dist[i][j] != 0) {
                                            debug.println(new StringBuffer("<B>to atom ").append(j).append("</B> Placed: ").append(nodeToStep[j]).
                                                append(" Metrif: ").append(dist[i][j]).append(" (flag: ").append(metricFlags[i][j]).append(") ").toString());
                                        }
                                    }
                                    debug.println("</TD></TR></TABLE>");
                                }
                                if (rangs[i] > rangToPlace) {
                                    maxRang = rangs[i];
                                }
                                // A higher rang wins only if the atom has at least min(3, step)
                                // metric partners or beats the best count so far. With step = 1
                                // (centrum only) one partner is enough, with step = 2 two, and
                                // from step 3 on three. While the best count is under 3, more
                                // partners wins regardless of rang.
                                if ((
                                    ((atomMetrds >= Math.min(3, step)) || atomMetrds > topAtomMetrds) &&
                                    (rangs[i] > rangToPlace)
                                    ) || (
                                    (topAtomMetrds < 3) && (atomMetrds > topAtomMetrds)
                                    )) {
                                    // Only atoms bonded to an already placed atom may decide the
                                    // rang of the next layer.
                                    if (atomBonds > 0) {
                                        rangToPlace = rangs[i];
                                        topAtomMetrds = atomMetrds;
                                    }
                                }
                            }
                        }

                        debug.println(new StringBuffer("Rang to place: ").append(rangToPlace).toString());

                        //Merging atoms to place
                        boolean hasItem = false;
                        for (int i = 0; i < atomCount; i++) {
                            inLayer[i] = false;
                            // When maxRang differs from rangToPlace, hasItem admits only the
                            // lowest-index unplaced atom of that rang with a placed neighbour.
                            // When they match, every such atom joins the layer.
                            if (rangs[i] == rangToPlace && nodeToStep[i] == -1 && (maxRang == rangToPlace || !hasItem)) {
                                for (int j = 0; j < ctab[i].length; j++) {

                                    if (nodeToStep[ctab[i][j]] > -1) {
                                        hasItem = true;

                                        inLayer[i] = true;
                                        // Setting j to atomCount ends the neighbour scan once one
                                        // placed neighbour is found.
                                        j = atomCount;
                                    }
                                }
                            }
                        }
                        debug.print("Atoms to place: ");
                        for (int i = 0; i < atomCount; i++) {
                            if (inLayer[i]) {
                                debug.print(new StringBuffer().append(i).append(" ").toString());
                            }
                        }
                        debug.newLine();

                        //Placing coordinate layer
                        while (hasItem) {
                            hasItem = false;

                            topAtom = 0;
                            atomBonds = 0;
                            atomMetrds = 0;

                            for (int i = 0; i < atomCount; i++) {
                                if (inLayer[i]) {
                                    int candAtomMetrds = 0;
                                    for (int j = 0; j < atomCount; j++) {
                                        if (nodeToStep[j] > -1 && dist[i][j] != 0) {
                                            candAtomMetrds++;
                                        }
                                    }
                                    int candAtomBonds = 0;
                                    for (int j = 0; j < ctab[i].length; j++) {
                                        if (nodeToStep[ctab[i][j]] > -1) {
                                            candAtomBonds++;
                                        }
                                    }
                                    // !hasItem takes the first candidate. Later ones need strictly
                                    // more placed bonds, or equal bonds and strictly more placed
                                    // distance partners, so ties keep the lowest index.
                                    if (!hasItem ||
                                        (atomBonds < candAtomBonds) ||
                                        (atomBonds == candAtomBonds && atomMetrds < candAtomMetrds)) {
                                        atomBonds = candAtomBonds;
                                        atomMetrds = candAtomMetrds;
                                        topAtom = i;
                                        hasItem = true;
                                    }
                                }
                            }

                            if (hasItem) {
                                layerAgain = true;

                                debug.println(new StringBuffer("Atom #").append(topAtom).append(" B:").append(atomBonds).
                                    append(" M: ").append(atomMetrds).
                                    append("  step: ").append(step).toString());
                                // Clearing the flag removes the atom from the layer; each round
                                // places one atom, so the loop ends once the layer is empty.
                                inLayer[topAtom] = false;
                                stepToNode[step] = topAtom;
                                nodeToStep[topAtom] = step;
                                step++;
                            }

                        }

                        // Marks the last step of the layer just placed. If the centrum is step 0
                        // and a layer places three atoms, partialFlags[3] is set. The final empty
                        // layer places nothing and marks the same step again.
                        partialFlags[step - 1] = true;
                        debug.println(new StringBuffer("Partial flag set to step: ").append(step - 1).toString());
                        debug.println("Sequence");
                        debug.println("Node to step");
                        debug.printIntVector(nodeToStep);
                        debug.println("Step to Node");
                        debug.printIntVector(stepToNode);
                        debug.printRule();

                    }
                }
                debug.endSection();
            }
        }

        /**
         * Same central-atom search as generatePlacementSequence, plus a per-atom parity flag. Each
         * layer is chosen by counting placed distance partners directly, and every qualifying atom
         * of the chosen rang joins the layer.
         */
        void generatePlacementSequenceChiral() {
            if (allocate()) {
                int topAtom;
                int topAtomBonds;
                int topAtomMetrds;
                int atomBonds;
                int atomMetrds;

                int[][] btab = mol.getBtab();
                int[][] ctab = mol.getCtab();

                debug.beginSection("Generate placement sequence");
                debug.beginSection("Bond table");
                debug.printIntMatrix(btab);
                debug.endSection();
                debug.beginSection("Connection table");
                debug.printIntMatrix(ctab);
                debug.endSection();

                int step = 0;

                for (int i = 0; i < atomCount; i++) {
                    stepToNode[i] = -1;
                    nodeToStep[i] = -1;
                    partialFlags[i] = false;
                }

                //Placing centrum
                topAtom = 0;
                topAtomBonds = -1;
                topAtomMetrds = 0;

                debug.println("<CENTER><B>Locate initial central node</B></CENTER>");
                for (int i = 0; i < atomCount; i++) {
                    atomBonds = ctab[i].length;
                    atomMetrds = 0;
                    for (int j = 0; j < atomCount; j++) {
                        if (dist[i][j] != 0) {
                            atomMetrds++;
                        }
                    }
                    if ((atomBonds > topAtomBonds) || (atomBonds == topAtomBonds && atomMetrds > topAtomMetrds)) {
                        topAtom = i;
                        topAtomBonds = atomBonds;
                        topAtomMetrds = atomMetrds;
                    }
                }

                debug.println(new StringBuffer("Central cndidate atom: ").append(topAtom).toString());
                debug.println(new StringBuffer("All bonds defined:     ").append(topAtomBonds).toString());
                debug.println(new StringBuffer("All metrids defined:   ").append(topAtomMetrds).toString());

                debug.println("<CENTER><B>Classify atoms</B></CENTER>");

                //Locating outer chains
                {
                    debug.println("Layered clippping chain atoms and locate in-layer central candidates");
                    boolean inChain[] = new boolean[atomCount];
                    boolean inLayer[] = new boolean[atomCount];
                    for (int i = 0; i < atomCount; i++) {
                        inChain[i] = false;
                    }

                    boolean changed = true;
                    while (changed) {
                        changed = false;
                        for (int i = 0; i < atomCount; i++) {
                            int bondFreeCount = 0;
                            for (int j = 0; j < ctab[i].length; j++) {
                                if (!inChain[ctab[i][j]]) {
                                    bondFreeCount++;
                                }
                            }
                            if (bondFreeCount <= 1) {
                                inLayer[i] = true;
                            } else {
                                inLayer[i] = false;
                            }
                        }
                        boolean firstBlood = true;
                        for (int i = 0; i < atomCount; i++) {
                            if (inLayer[i] && !inChain[i]) {
                                inChain[i] = true;
                                changed = true;
                                atomMetrds = 0;
                                for (int j = 0; j < atomCount; j++) {
                                    if (dist[i][j] != 0) {
                                        atomMetrds++;
                                    }
                                }
                                if (firstBlood || ctab[i].length > topAtomBonds || (ctab[i].length == topAtomBonds && atomMetrds > topAtomMetrds)) {
                                    topAtom = i;
                                    topAtomBonds = ctab[i].length;
                                    topAtomMetrds = atomMetrds;
                                    firstBlood = false;
                                }
                            }
                        }
                        debug.print("Layer atoms: ");
                        for (int i = 0; i < atomCount; i++) {
                            if (inLayer[i]) {
                                debug.print(new StringBuffer().append(i).append(" ").toString());
                            }
                        }
                        debug.newLine();
                        debug.println(new StringBuffer("Central cndidate atom: ").append(topAtom).toString());
                        debug.println(new StringBuffer("All bonds defined:     ").append(topAtomBonds).toString());
                        debug.println(new StringBuffer("All metrids defined:   ").append(topAtomMetrds).toString());
                        debug.newLine();
                    }
                    debug.print("Chain atoms: ");
                    for (int i = 0; i < atomCount; i++) {
                        if (inChain[i]) {
                            debug.print(new StringBuffer().append(i).append(" ").toString());
                        }
                    }
                    debug.newLine();

                    debug.println("<CENTER><B>Ranging atoms</B></CENTER>");
                    debug.println("0:  in outer chain");
                    debug.println("1:  in inter-ring chain");
                    debug.println("2+: in ring");

                    //Ranging atoms
                    int[] rangs = new int[atomCount];
                    for (int i = 0; i < atomCount; i++) {
                        rangs[i] = inChain[i] ? 0 : 1;
                    }
                    int[][] sssr = mol.getSSSR();
                    for (int i = 0; i < (sssr.length); i++) {
                        for (int j = 0; j < (sssr[i].length); j++) {
                            rangs[sssr[i][j]]++;
                        }
                    }

                    debug.println("<CENTER><B>Locate chirality centers</B></CENTER>");

                    boolean hasChirality[] = new boolean[atomCount];
                    for (int i = 0; i < atomCount; i++) {
                        // An atom is flagged when getParity returns a nonzero value for it.
                        hasChirality[i] = (Clean3D.getParity(mol.getAtom(i)) != 0);
                    }

                    debug.println("Atom rangs and chirality:");
                    debug.print("<TABLE><TR>");
                    for (int i = 0; i < atomCount; i++) {
                        debug.print(new StringBuffer("<TD>").append(i).append("</TD>").toString());
                    }
                    debug.print("</TR><TR>");
                    for (int i = 0; i < atomCount; i++) {
                        debug.print(new StringBuffer("<TD>").append(rangs[i]).append("</TD>").toString());
                    }
                    debug.print("</TR><TR>");
                    for (int i = 0; i < atomCount; i++) {
                        debug.print(new StringBuffer("<TD>").append(hasChirality[i] ? "C" : "").append("</TD>").toString());
                    }
                    debug.println("</TR></TABLE>");

                    debug.println("<CENTER><B>Final centrum search</B></CENTER>");

                    //Orderly tidied rangs
                    int coreRang = 0;
                    for (int i = 0; i < atomCount; i++) {
                        atomBonds = ctab[i].length;
                        atomMetrds = 0;
                        for (int j = 0; j < atomCount; j++) {
                            if (dist[i][j] != 0) {
                                atomMetrds++;
                            }
                        }

                        boolean select = false;
                        if (coreRang < rangs[i]) {
                            select = true;
                        } else if (coreRang == rangs[i] && coreRang > 0) {
                            if (topAtomBonds < atomBonds) {
                                select = true;
                            } else if (topAtomBonds == atomBonds) {
                                if (atomMetrds > topAtomMetrds) {
                                    select = true;
                                }
                            }
                        }
                        if (select) {
                            topAtom = i;
                            topAtomBonds = ctab[i].length;
                            topAtomMetrds = atomMetrds;
                            coreRang = rangs[i];
                        }
                    }
                    debug.println(new StringBuffer("Central cndidate atom: ").append(topAtom).toString());
                    debug.println(new StringBuffer("All bonds defined:     ").append(topAtomBonds).toString());
                    debug.println(new StringBuffer("All metrids defined:   ").append(topAtomMetrds).toString());
                    debug.println(new StringBuffer("Centrum rang:          ").append(coreRang).toString());
                    debug.newLine();
                    debug.newLine();

                    debug.println("<CENTER><B>Iterative layered placement</B></CENTER>");

                    stepToNode[step] = topAtom;
                    nodeToStep[topAtom] = step;
                    step++;

                    debug.println("Place centrum");
                    debug.newLine();

                    boolean layerAgain = true;
                    while (layerAgain) {

                        debug.println("Layer start");
                        layerAgain = false;

                        //Searching max.bounded rang
                        int maxRang = 0;
                        int maxRangMetrds = 0;
                        for (int i = 0; i < atomCount; i++) {
                            int candAtomMetrds = 0;
                            for (int j = 0; j < atomCount; j++) {
                                if (nodeToStep[j] != -1 && dist[i][j] != 0) {
                                    candAtomMetrds++;
                                }
                            }
                            // Since && binds tighter than ||, this reads (enough partners &&
                            // rangs[i] > maxRang) || (maxRangMetrds < 3 && candAtomMetrds >
                            // maxRangMetrds). While the best candidate knows fewer than 3 placed
                            // partners, an atom with more partners wins even at a lower rang.
                            if (((candAtomMetrds >= Math.min(3, step)) || candAtomMetrds > maxRangMetrds) && rangs[i] > maxRang || maxRangMetrds < 3
                                && candAtomMetrds > maxRangMetrds) {
                                // The candidate only counts if it is unplaced and bonded to a
                                // placed atom. If none qualifies, maxRang stays 0 and only rang-0
                                // atoms can form the layer.
                                if (nodeToStep[i] == -1) {
                                    for (int j = 0; j < ctab[i].length; j++) {
                                        if (nodeToStep[ctab[i][j]] > -1) {
                                            maxRang = rangs[i];
                                            maxRangMetrds = candAtomMetrds;
                                            // Ends the neighbour scan at the first placed
                                            // neighbour.
                                            j = atomCount;
                                        }
                                    }
                                }
                            }
                        }

                        debug.println(new StringBuffer("Rang to place: ").append(maxRang).toString());

                        //Mergring atoms to place
                        boolean[] inlayer = new boolean[atomCount];
                        boolean hasItem = false;
                        for (int i = 0; i < atomCount; i++) {
                            inlayer[i] = false;
                            // Unlike generatePlacementSequence, every unplaced atom of maxRang
                            // with a placed neighbour joins the layer.
                            if (rangs[i] == maxRang && nodeToStep[i] == -1) {
                                for (int j = 0; j < ctab[i].length; j++) {
                                    if (nodeToStep[ctab[i][j]] > -1) {
                                        hasItem = true;
                                        inlayer[i] = true;
                                        j = atomCount;
                                    }
                                }
                            }
                        }
                        debug.print("Atoms to place: ");
                        for (int i = 0; i < atomCount; i++) {
                            if (inlayer[i]) {
                                debug.print(new StringBuffer().append(i).append(" ").toString());
                            }
                        }
                        debug.newLine();

                        //Placing coordinate layer
                        while (hasItem) {
                            hasItem = false;

                            topAtom = 0;
                            atomBonds = 0;
                            atomMetrds = 0;

                            for (int i = 0; i < atomCount; i++) {
                                if (inlayer[i]) {
                                    int candAtomMetrds = 0;
                                    for (int j = 0; j < atomCount; j++) {
                                        if (nodeToStep[j] > -1 && dist[i][j] != 0) {
                                            candAtomMetrds++;
                                        }
                                    }
                                    int candAtomBonds = 0;
                                    for (int j = 0; j < ctab[i].length; j++) {
                                        if (nodeToStep[ctab[i][j]] > -1) {
                                            candAtomBonds++;
                                        }
                                    }
                                    // Same choice as in generatePlacementSequence: most placed
                                    // bonds, then most placed distance partners, with ties going
                                    // to the lowest index.
                                    if (!hasItem ||
                                        (atomBonds < candAtomBonds) ||
                                        (atomBonds == candAtomBonds && atomMetrds < candAtomMetrds)) {
                                        atomBonds = candAtomBonds;
                                        atomMetrds = candAtomMetrds;
                                        topAtom = i;
                                        hasItem = true;
                                    }
                                }
                            }

                            if (hasItem) {
                                layerAgain = true;
                                debug.println(new StringBuffer("Atom #").append(topAtom).append(" B:").append(atomBonds).
                                    append(" M: ").append(atomMetrds).append("  step: ").append(step).toString());
                                // Removing the atom from the layer guarantees the loop ends once
                                // every layer atom is placed.
                                inlayer[topAtom] = false;
                                stepToNode[step] = topAtom;
                                nodeToStep[topAtom] = step;
                                step++;
                            }
                        }

                        // Marks the last step of each layer. An empty final layer marks the step
                        // already marked by the previous one.
                        partialFlags[step - 1] = true;
                        debug.println(new StringBuffer("Partial flag set to step: ").append(step - 1).toString());
                        debug.println("Sequence");
                        debug.println("Node to step");
                        debug.printIntVector(nodeToStep);
                        debug.println("Step to Node");
                        debug.printIntVector(stepToNode);
                        debug.printRule();
                    }
                }
                debug.endSection();
            }
        }
    }
}
