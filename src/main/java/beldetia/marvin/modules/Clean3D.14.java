package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import java.util.BitSet;

public class Clean3D extends MarvinModule implements CallbackIface {

    /** Tolerance used when comparing squared residual distances during placement. */
    public static double OPT_CP_EPS = 1.0E-4;
    /** Enables the RICT based placement attempt. */
    public static boolean OPT_CP_RICTENABLED = true;

    /**
     * One atom being fused into the structure. It holds the atom's coordinates, its dimension, the
     * squared residual d2res (a square root is taken of it, and negatives within OPT_CP_EPS are
     * tolerated), and its placement state.
     */
    public static class FragmentAtomFuseItem {

        int lowestLevel = -1;
        int atomIndex = -1;
        int dimension = 0;
        double[] coordinates = null;
        multiDim baseGeometry = null;
        double d2res = 0.0;
        int level = 0;
        int nextChoice = 0;
        int fragAtom = -1;
        int kind2 = 0;
        int kind = 0;
        int[][] pairIndices = null;
        int parentIndex = -1;
        protected boolean optimized = false;
        boolean checkProximity3D = false;
        
        public static final int STATE_INITIATED = 1;
        public static final int STATE_RICTEDD   = 3;
        public static final int DIM = 2;
        int state = 0;

        /**
         * Places this atom by a RICT step in internal coordinates built from its wishes. It
         * returns the RICTStep cycle value on success. It returns -1 when RICT is disabled, the
         * item is not 3D, the step fails, or the proximity check reports bit 4. log must be
         * non-null, because it is used without a check.
         */
        public int tryRict(final FuseCommandSequence F,
                           final FragmentStore fragments,
                           final FragmentAtomFuseStore store,
                           final WishList wishes,
                           final debugPrintout log) {

            log.printCentered("Try RICT");

            FragmentAtomFuseItem fai = this;
            //rict only for 3d
            if (Clean3D.OPT_CP_RICTENABLED && (fai.dimension == 3)) {
                final int selectionCount = fai.wishCount();
                int torsionsCount = 0;
                int participantsCount = wishes.getParticipantCount();
                int i;
                for (i = 0; i < wishes.getWishCount(); i++) {
                    if (wishes.getWish(i).type == 3) {
                        if (!fai.containsWish(i)) {
                            torsionsCount++;
                        }
                    }
                }

                // These counts size the arrays below exactly. The order is selected wishes with
                // their chosen value, then participants, then the type 3 wishes this item does not
                // already hold.
                final int totalWishCount = selectionCount + torsionsCount + participantsCount;

                log.println("Total number of processed wishes: " + selectionCount);
                log.println("Total number of torsion choices: " + torsionsCount);
                log.println("Total number of participant wishes: " + participantsCount);
                log.println("Total number of expected wishes: " + totalWishCount);

                int[] wishesToProcess = new int[totalWishCount];
                int[] choiceSel = new int[totalWishCount];

                int wno2;
                int tc = 0;
                for (i = 0; i < selectionCount; i++) {
                    wno2 = fai.getWish(i);
                    wishesToProcess[tc] = wno2;
                    choiceSel[tc++] = fai.getChoiceAt(i);
                }

                // Participants come after the selected wishes with choice 0, as indices -1, -2,
                // and so on.
                for (i = 0; i < participantsCount; i++) {
                    //participant wishes are referenced by negative indices
                    wishesToProcess[tc] = -i - 1;
                    choiceSel[tc++] = 0;
                }

                boolean skipToEnd = false;
                //also insert all proximity torsions at one choice
                //no need to try others
                for (i = 0; i < wishes.getWishCount(); i++) {
                    if (wishes.getWish(i).type == 3) {
                        if (!fai.containsWish(i)) {
                            wishesToProcess[tc] = i;
                            choiceSel[tc++] = 0;
                        }
                    }
                }

                //fill innerCoordinateDefinitions
                final int wn = wishesToProcess.length;
                // Each wish adds at most one definition and each pinned atom adds three, all
                // written at ic in that order. ic then becomes the internal count handed to RICT.
                final int[][] innerCoordinateDefinitions = new int[4 * wn][];
                final double[] innerCoordinateValues = new double[4 * wn];
                int ic = 0;

                //cartesian coordinates of the participant atoms
                final double[] cartesian = new double[3 * wn + 3];

                //molecule atom index -> RICT atom index
                int[] atomMapper = new int[F.molecule.atomCount];
                //RICT atom index -> molecule atom index
                int[] atomRevMapper = new int[F.molecule.atomCount];

                for (i = 0; i < atomMapper.length; i++) {
                    atomMapper[i] = -1;
                    atomRevMapper[i] = -1;
                }
                int newAtomIndex;
                newAtomIndex = 0;

                log.printCentered("Fill inner coordinate descriptors");

                for (int selNo = 0; selNo < tc; selNo++) {
                    final int selectedValue = choiceSel[selNo];

                    log.printBold("Process wish #" + wishesToProcess[selNo] + " Choice: " + selectedValue);
                    WishListItem wi = wishes.getWish(wishesToProcess[selNo]);

                    //a linear bend cannot be handled by RICT, so the step is skipped
                    if ((skipToEnd && (wi.type == 3)) ||
                            ((wi.type == 2) && (wi.values[selectedValue] == 180.0))) {
                        log.printBold("Process wish #" + wishesToProcess[selNo] + " Choice: " + selectedValue + " will be skipped due to a linear bend.");
                        // The loop stops at the first 180-degree bend, so later wishes add neither
                        // definitions nor atoms.
                        skipToEnd = true;
                        break;
                    }

                    wi.printDebug(log);

                    // Molecule atoms get RICT indices in order of first appearance across the
                    // processed wishes. The indices are therefore dense from 0 to newAtomIndex-1,
                    // and atomRevMapper inverts atomMapper.
                    int ii = 0;
                    while (ii < wi.atoms.length) {
                        if (atomMapper[wi.atoms[ii]] == -1) {
                            atomMapper[wi.atoms[ii]] = newAtomIndex;
                            atomRevMapper[newAtomIndex] = wi.atoms[ii];
                            log.println(
                                    "New RICT participant atom: " + wi.atoms[ii] + " -> " + newAtomIndex);
                            newAtomIndex++;
                        }
                        ii++;
                    }

                    // Each definition row starts with a code: 3 for distance, 4 for angle, 8 for
                    // torsion, and 16/17/18 for fixed x/y/z. The remaining entries are RICT atom
                    // indices, not molecule indices.
                    switch (wi.type) {
                        case 1:
                            //bond length
                            innerCoordinateDefinitions[ic] = new int[3];
                            innerCoordinateDefinitions[ic][0] = 3;
                            innerCoordinateDefinitions[ic][1] = atomMapper[wi.atoms[0]];
                            innerCoordinateDefinitions[ic][2] = atomMapper[wi.atoms[1]];

                            innerCoordinateValues[ic] = wi.values[selectedValue];

                            ic++;
                            break;
                        case 2:
                            //bond angle
                            innerCoordinateDefinitions[ic] = new int[4];
                            innerCoordinateDefinitions[ic][0] = 4;
                            innerCoordinateDefinitions[ic][1] = atomMapper[wi.atoms[0]];
                            innerCoordinateDefinitions[ic][2] = atomMapper[wi.atoms[1]];
                            innerCoordinateDefinitions[ic][3] = atomMapper[wi.atoms[2]];

                            // Distances stay in the wish's own unit, while angles and torsions are
                            // converted to radians. For example, 109.5 degrees becomes about
                            // 1.911.
                            innerCoordinateValues[ic] = wi.values[selectedValue] * Math.PI / 180.0;

                            ic++;
                            break;
                        case 3: {
                            //torsion
                            final double[][] v1 = new double[4][];

                            for (int j = 0; j < 4; j++) {
                                v1[j] = null;
                                switch (wi.placements[j]) {
                                    case 1:
                                        v1[j] = fai.getCoordinates();
                                        break;
                                    case 2:
                                        v1[j] = fragments.getCoordinates(fai.atomIndex, wi.atoms[j]);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            double torVal = WishListItem.torsionOf(v1[0], v1[1], v1[2], v1[3]);

                            log.println(
                                    "Actual value: " + torVal);

                            //select closest value
                            double value = 1000;

                            // Only magnitudes are compared, and the sign is taken from the current
                            // torsion, so the target keeps the side the atom is already on.
                            // Starting from 1000, the first candidate always wins when the torsion
                            // and the values lie within ±360 degrees. Example: with torVal -50 and
                            // values {60, 180}, |1000-50|=950 > |50-60|=10, so value becomes -60.
                            // Then 10 > 130 fails, so -60 stays. On a tie the earlier candidate is
                            // kept.
                            for (int j = 0; j < wi.values.length; j++) {
                                if (Math.abs(Math.abs(value) - Math.abs(torVal)) > Math.abs(Math.abs(torVal) - Math.abs(wi.values[j]))) {
                                    if (torVal < 0.0) {
                                        value = -Math.abs(wi.values[j]);
                                    } else {
                                        value = Math.abs(wi.values[j]);
                                    }
                                }
                            }

                            log.println("Nearest value: " + value);

                            innerCoordinateDefinitions[ic] = new int[5];
                            innerCoordinateDefinitions[ic][0] = 8;
                            innerCoordinateDefinitions[ic][1] = atomMapper[wi.atoms[0]];
                            innerCoordinateDefinitions[ic][2] = atomMapper[wi.atoms[1]];
                            innerCoordinateDefinitions[ic][3] = atomMapper[wi.atoms[2]];
                            innerCoordinateDefinitions[ic][4] = atomMapper[wi.atoms[3]];

                            innerCoordinateValues[ic] = value * Math.PI / 180.0;

                            ic++;

                            break;
                        }
                        default:
                            break;
                    } //switch
                }

                //fill cartesian coordinates
                log.printCentered("Fill cartesian coordinates");

                log.println("Atoms: " + newAtomIndex);

                // Molecule atoms are walked in index order, skipping those that no processed wish
                // touches.
                for (i = 0; i < F.molecule.atomCount; i++) {
                    if (atomMapper[i] == -1) {
                        continue;
                    }
                    double[] z;
                    // The atom being placed (store.atomCount2) gets no cartesian constraints.
                    // Every other participant is pinned by three (x, y, z), so only this atom can
                    // move during the step.
                    if (i == store.atomCount2) {
                        z = new double[3];
                        for (int ii = 0; ii < fai.dimension; ii++) {
                            z[ii] = fai.coordinates[ii];
                        }

                        log.printBold("Coordinates for AUP");
                    } else {

                        double[] cv = fragments.getCoordinates(fai.atomIndex, i);

                        z = new double[3];

                        for (int ii = 0; ii < fai.dimension; ii++) {
                            z[ii] = cv[ii];
                        }

                        log.printBold("Coordinates for atom " + i);

                        //fix the cartesian coordinates of atoms other than the AUP
                        for (int ii = 0; ii < 3; ii++) {
                            innerCoordinateDefinitions[ic] = new int[2];
                            switch (ii) {
                                case 0:
                                    innerCoordinateDefinitions[ic][0] = 16;
                                    break;
                                case 1:
                                    innerCoordinateDefinitions[ic][0] = 17;
                                    break;
                                case 2:
                                    innerCoordinateDefinitions[ic][0] = 18;
                                    break;
                                default:
                                    break;
                            }
                            innerCoordinateDefinitions[ic][1] = atomMapper[i];
                            innerCoordinateValues[ic] = z[ii];

                            log.println("Cartesian coordinate requirement. Atom: " + atomMapper[i] + " c.no.: " + ii + " value: " + z[ii]);

                            ic++;
                        }
                    }

                    for (int j = 0; j < 3; j++) {
                        cartesian[atomMapper[i] * 3 + j] = z[j];
                    }
                }

                log.println("Inner coordinates: " + (ic));

                log.printCentered("Invoke RICTStep");

                final int ain = newAtomIndex;
                final int icnew = ic;

                // The debug objects exist only when logging is enabled; otherwise
                // refreshCoordinates writes nothing.
                final debugPrintout x = (log != null && log.enabled ? log : null);

                //offset of each atom in the cartesian array, -1 for non-participants
                final int[] z = x != null ? new int[F.molecule.atomCount] : null;
                // z holds each molecule atom's offset into cartesian (RICT index times 3, so RICT
                // atom 2 starts at 6), or -1 for non-participants. Only the HTML dump uses it.
                if (z != null) {
                    for (i = 0; i < F.molecule.atomCount; i++) {
                        if (atomMapper[i] == -1) {
                            z[i] = -1;
                        } else {
                            z[i] = atomMapper[i] * 3;
                        }
                    }
                }

                final FragmentAtomFuseStore fuseStore = (x != null ? store : null);
                final FragmentAtomFuseItem faFuseItem = (x != null ? fai : null);
                final MolAppletRecorder mar = (x != null ? new MolAppletRecorder("RICT steps", "RICT steps") : null);

                final int aupatom = store.atomCount2;

                // getCartesian hands out the cartesian array itself, and the code below reads the
                // result back from that array.
                Optimization.RICT rict = new Optimization.RICT() {

                    @Override
                    public int getAtomCount() {
                        return ain;
                    }

                    @Override
                    public double[] getCartesian() {
                        return cartesian;
                    }

                    @Override
                    public int getDimension() {
                        return 3;
                    }

                    @Override
                    public int getInternalCount() {
                        return icnew;
                    }

                    @Override
                    public int[][] getCoordinateDefs() {
                        return innerCoordinateDefinitions;
                    }

                    @Override
                    public double[] getInternalValues() {
                        return innerCoordinateValues;
                    }

                    @Override
                    public double[] getGradient() {
                        double[] grad = new double[3];
                        grad[0] = 1.0;
                        grad[1] = 1.0;
                        grad[2] = 1.0;
                        return grad;
                    }

                    @Override
                    public void refreshCoordinates() {
                        if (x != null) {
                            fuseStore.writeFuseHtml(x, faFuseItem, null, "" + aupatom, "RICT step", cartesian, z, mar);
                        }
                    }
                };

                final Optimization.RICTStep rictStep = new Optimization.RICTStep();
                // debugOutput is set through the class, so it is shared by every RICTStep.
                Optimization.RICTStep.debugOutput = log;

                if (log != null && log.enabled) {
                    log.println("Cartesian coordinates:");
                    log.printVector(cartesian);

                    log.beginSection("RICT parameters");

                    rictStep.dumpState(rict, atomRevMapper, log);

                    log.endSection();
                }

                int rslt;
                // After a linear-bend stop the RICT step is not run. rslt 0 then sends the
                // unchanged cartesian array on to the proximity check.
                if (skipToEnd) {
                    rslt = 0;
                } else {
                    rslt = rictStep.stepInternal(rict);
                }

                if (log != null) {
                    log.println("Cartesian coordinates:");
                    log.printVector(cartesian);

                    log.println("Step result: " + rslt);

                    if (mar != null) {
                        mar.writeHtmlPage(log);
                    }
                }

                if (rslt == 0) {
                    //the internal coordinate optimization ended successfully, check for proximity
                    int pc;
                    if (log != null) {
                        log.println("SUCCESS.");
                        log.println("Invoke new proximity check");
                    }

                    double[] proxCoordinates = new double[3];
                    // RICT atom 0, the first atom met in the first processed wish, is read as the
                    // new position of this item. The same three values are copied into coordinates
                    // below.
                    proxCoordinates[0] = cartesian[0];
                    proxCoordinates[1] = cartesian[1];
                    proxCoordinates[2] = cartesian[2];

                    double correction[] = new double[store.firstIndices.length];

                    pc = store.proximityCheck(fai, proxCoordinates, 0.0, wishes, null, null, null, correction, (log.enabled ? log : null));

                    boolean optRequired = false;

                    // Bit 4 rejects the placement outright. Bit 1 only marks the final item for
                    // optimization and skips the bond-length backcheck.
                    if ((pc & 4) != 0) {
                        if (log != null) {
                            log.println("Proximity error.");
                        }

                        return -1;
                    }

                    if (log != null) {
                        log.println("No <EPS proximity.");
                    }
                    boolean toReturn = false;

                    if (log != null) {
                        log.println("Backcheck bond lengths.");
                    }
                    if ((pc & 1) != 0) {
                        optRequired = true;
                    } else { //check for mismatch
                        for (i = 0; i < icnew; i++) {
                            // The mask keeps the low four bits. Bond lengths (3) match, while
                            // angles (4), torsions (8) and the cartesian fixes 16-18 (which give
                            // 0-2) do not.
                            if ((innerCoordinateDefinitions[i][0] & 15) == 3) {
                                //bond length
                                if (log != null) {
                                    log.println("Check for ICD# " + i);
                                }

                                final int targetAtom = atomRevMapper[innerCoordinateDefinitions[i][2]];

                                if (log != null) {
                                    log.println("Target atom:" + targetAtom);
                                }

                                // correction is indexed by fragment atom, so the bond's second
                                // molecule atom is first translated through store.atomMap. A
                                // correction above 0.4 in magnitude flags optimization.
                                double mismatch = (correction[store.atomMap[targetAtom]]);
                                if (log != null) {
                                    log.println("Metrid correction:" + mismatch);
                                }

                                if (Math.abs(mismatch) > 0.4) {
                                    optRequired = true;
                                    if (log != null) {
                                        log.println("Bond length mismatch: optimization required.");
                                    }
                                }
                            }
                        }
                    }

                    if (!toReturn) {
                        fai.coordinates[0] = cartesian[0];
                        fai.coordinates[1] = cartesian[1];
                        fai.coordinates[2] = cartesian[2];

                        fai.state = FragmentAtomFuseItem.STATE_RICTEDD;

                        store.newFinal(fai.lowestLevel);

                        if (log != null) {
                            log.println("Atom finalized.");
                        }

                        // This relies on newFinal having appended the new final item last.
                        if (optRequired) {
                            FragmentAtomFinalItem fi = store.getFinal(store.finalItemCount() - 1);
                            fi.optRequired = true;
                        }

                        return rictStep.cycle;
                    }
                    return -1;
                } else {
                    if (log != null) {
                        log.println("FAILED.");
                    }
                    return -1;
                }
            } else {
                return -1;
            }
        }

        /**
         * Places this atom from its squared residual d2res. A zero residual finalizes it where it
         * stands. A positive residual opens a new axis when the structure spans fewer than 3
         * dimensions. In 3D it tries ±sqrt(|d2res|) along each direction orthogonal to the base
         * geometry. Each branch rechecks isReady, so it does not act after an earlier one has
         * finished the atom.
         */
        public void placeInSpace(FragmentAtomFuseStore fuseStore, WishList wishStore, debugPrintout log) {

            int dims;

            log.printCentered("Try in-space placement");

            FragmentAtomFuseItem currentFuseItem = this;

            dims = fuseStore.countDims(currentFuseItem);
            log.println("Real D=" + dims);

            // This block is entered for d2res above -OPT_CP_EPS, that is, non-negative within
            // tolerance.
            if (!currentFuseItem.isReady() && (currentFuseItem.d2res > -OPT_CP_EPS)) {
                int proxFlag;

                log.printBold("Check for proximity");

                proxFlag = fuseStore.proximityCheck(currentFuseItem, null, currentFuseItem.d2res, wishStore, null, null, null, null, (log.enabled ? log : null));

                log.println("Check result: " + proxFlag);

                //zero residual: the atom fits into the current space
                if (!currentFuseItem.isReady() && (Math.abs(currentFuseItem.d2res) <= OPT_CP_EPS)) {

                    // Any flag other than 0 or 1 leaves the atom unplaced here.
                    if (proxFlag == 0) {

                        fuseStore.newFinal(currentFuseItem.lowestLevel);

                        log.println("No proximity/mismatch: placement done.");

                    } else if (proxFlag == 1) {

                        fuseStore.newFinal(currentFuseItem.lowestLevel).optRequired = true;
                        log.println("Proximity, no mismatch: done with optreq");
                    }
                }

                if (!currentFuseItem.isReady() && (proxFlag == 0 || proxFlag == 1) && (currentFuseItem.d2res > 0.0)) {
                    if (dims < 3) {
                        log.println("Less than 3D structure, open new dimension in D2 or D3");

                        // A 0D structure is reported but not placed.
                        if (dims == 0) {
                            System.err.println("Consistency error: 0D structure.");

                        } else if (dims == 1) {

                            log.println("1D structure, place M2RES simply.");

                            // With a 1D structure the new coordinate goes on axis 1 at distance
                            // sqrt(d2res). For example, d2res 2.25 gives 1.5.
                            currentFuseItem.coordinates[dims] = Math.sqrt(currentFuseItem.d2res);

                            fuseStore.newFinal(currentFuseItem.lowestLevel);

                        } else {

                            log.println("2D structure, place M2RES +/-");

                            // In 2D two candidates are made, with z = +sqrt(d2res) and z =
                            // -sqrt(d2res). tr holds the signs +1 and -1 in its two rows; for
                            // example, d2res 4 gives z = 2 and z = -2.
                            multiDim fcoord = new multiDim(1, 3);
                            fcoord.setValue(0, 2, Math.sqrt(currentFuseItem.d2res));
                            multiDim tr = new multiDim(2, 1);
                            tr.setValue(0, 0, 1.0);
                            tr.setValue(1, 0, -1.0);

                            fuseStore.newFinalFromDims(currentFuseItem.lowestLevel, fcoord, tr);
                        }

                        if (currentFuseItem.isReady() && (proxFlag == 1)) {
                            //set optRequired on the last final item
                            fuseStore.getFinal(fuseStore.finalItemCount() - 1).optRequired = true;
                        }
                    }
                }

                if (currentFuseItem.isReady() && (proxFlag == 1)) {
                    //set optRequired on the last final item
                    FragmentAtomFinalItem fi = fuseStore.getFinal(fuseStore.finalItemCount() - 1);
                    fi.optRequired = true;
                }
            }

            // rows < cols means the base vectors cannot span the whole space, so orthogonal
            // directions may remain.
            if ((!currentFuseItem.isReady()) && (Math.abs(currentFuseItem.d2res) >= OPT_CP_EPS) && (currentFuseItem.baseGeometry.rows < currentFuseItem.baseGeometry.cols) && (dims >= 3)) {
                log.printRule();
                log.println("<CENTER><B>In space placeme?</B></CENTER>");

                log.println("Look for bases");
                subSpace placement = new subSpace(null);

                placement.setVectors(currentFuseItem.baseGeometry);

                placement.orthogonalize();

                if (placement.orthogonal.rows != 0) {

                    if (log != null && log.enabled) {
                        log.println("In-space orthogonals:");
                        placement.orthogonal.debugPrint(log);
                    }

                    int[] canPlace = new int[2 * placement.orthogonal.rows];

                    // d2res may be negative here. The block above needs d2res > -OPT_CP_EPS, but
                    // this one only needs |d2res| >= OPT_CP_EPS. A residual of -0.01 therefore
                    // still places at distance sqrt(0.01) = 0.1.
                    double d1res = Math.sqrt(Math.abs(currentFuseItem.d2res));

                    double[] center = currentFuseItem.getCoordinates();

                    if (log != null && log.enabled) {
                        log.openTable();
                        log.printBoldColSpanCell(5, "Results:");
                        log.openRow();
                        log.printBoldCenteredCell("#");
                        log.printBoldCenteredCell("Dir");
                        log.printBoldColSpanCell(2, "Res");
                        log.printBoldCenteredCell("Action");
                        log.openRow();
                    }

                    multiDim fcoord = null;
                    FragmentAtomFinalItem lastItem = null;

                    //try both directions along every orthogonal
                    for (int i = 0; i < placement.orthogonal.rows; i++) {
                        // skal takes -1.0 and then 1.0; the next value, 3.0, ends the loop.
                        for (double skal = -1.0; skal < 1.5; skal += 2.0) {

                            //prox check for the atom and the rest of the molecule
                            int proxFlags = fuseStore.proximityCheck(currentFuseItem,
                                    Vector3D.add(center, Vector3D.scale(skal * d1res, placement.orthogonal.getRow(i))),
                                    0.0, wishStore, null, null, null, null, (log.enabled ? log : null));

                            if (log != null && log.enabled) {
                                log.printBoldCell("" + i);
                                log.printCenteredCell(skal < 0.0 ? "-" : "+");
                                log.printCenteredCell("" + proxFlags);

                                String proxdesc = "";

                                if (proxFlags == 0) {
                                    proxdesc = "OK";
                                }
                                if ((proxFlags & 1) != 0) {
                                    proxdesc += "Close ";
                                }
                                if ((proxFlags & 2) != 0) {
                                    proxdesc += "Mismatch ";
                                }
                                if ((proxFlags & 4) != 0) {
                                    proxdesc += "ZeroMetrid";
                                }
                                log.printCenteredCell(proxdesc);
                            }
                            if (proxFlags == 0 || proxFlags == 1) {
                                // The final item is created on the first acceptable candidate
                                // only. Later acceptable candidates are written into the same
                                // fcoord.
                                if (fcoord == null) {
                                    fcoord = new multiDim(2 * placement.orthogonal.rows, placement.orthogonal.rows);
                                    lastItem = fuseStore.newFinalFromDims(currentFuseItem.lowestLevel, placement.orthogonal, fcoord);
                                    log.printCell("Alloc and set");
                                } else {
                                    log.printCell("Set only");
                                }

                                fcoord.setValue(fcoord.rows, i, skal * d1res);

                                // A close-only result (flag 1) marks the latest selection of that
                                // final item for optimization.
                                if (proxFlags == 1) {
                                    log.printCell("Set optreq flag");
                                    lastItem.setOptRequiredFor(lastItem.getSelectionCount() - 1);
                                }
                            }
                            log.openRow();
                        }
                    }

                    log.closeTable();
                    if (log != null && log.enabled && lastItem != null) {
                        log.beginSection("Final item:");
                        lastItem.print(log);
                        log.endSection();
                    }
                    // Once orthogonals exist the method ends here, even if no candidate passed; in
                    // that case lastItem is null.
                    return;
                }
                log.println("No in-space orthogonals.");
            }
        }

        /**
         * Places this atom by opening new dimensions. A clean proximity check (0) uses 1D
         * placement, and any other result uses 2D placement with the per-fragment-atom
         * corrections. Each fragment atom gets a two-column row to concatenate, and the atom
         * itself gets two new coordinates.
         */
        void placeInNewDimension(FragmentAtomFuseStore store,
                                 WishList wishStore,
                                 debugPrintout log) {

            log.printCentered("Try new Dim placement");

            FragmentAtomFuseItem fa = this;

            log.printCentered("<CENTER><B>Proximity check</B></CENTER>");
            BitSet invalidAtoms = new BitSet(store.firstIndices.length);
            BitSet closeAtoms = new BitSet(store.firstIndices.length);
            final double[] correction = new double[store.firstIndices.length];
            // closeAtoms, invalidAtoms and correction are filled per fragment atom, indexed like
            // store.firstIndices.
            int pc = store.proximityCheck(fa, null, fa.d2res, wishStore, null, closeAtoms, invalidAtoms, correction, (log.enabled ? log : null));

            if (log != null && log.enabled) {
                log.beginSection("Proximity check: " + pc);

                log.print("<TABLE border=1>");
                log.print("<TR><TD><B>FragAtom</B></TD><TD><B>Atom</B></TD><TD><B>Mismatch</B></TD><TD><B>Proximity</B></TD><TD><B>Metrid corr.</B></TD></TR>");

                for (int i = 0; i < store.firstIndices.length; i++) {
                    log.println("<TR><TD>"
                            + i
                            + "</TD><TD>"
                            + store.firstIndices[i]
                            + "</TD><TD>"
                            + invalidAtoms.get(i)
                            + "</TD><TD>"
                            + closeAtoms.get(i)
                            + "</TD><TD>"
                            + correction[i]
                    );
                }

                log.print("</TABLE>");
                log.endSection();
            }

            multiDim whatToConcatenate = new multiDim(store.firstIndices.length, 2);
            double[] placedResults = new double[2];

            if (pc != 0) {
                log.beginSection("Invoke 2D placement");
                FragmentAtomFuseStore.initTwoDim(fa.d2res, store.firstIndices.length, correction, whatToConcatenate, placedResults);

                log.println("<CENTER><B>Place parameters:</B></CENTER>");
                log.println("d2res=" + fa.d2res);

                log.println("<CENTER><B>Place results:</B></CENTER>");

                log.println("New atom coordinates:");
                log.printVector(placedResults);

                log.println("New coordinates to concatenate:");
                whatToConcatenate.debugPrint(log);

                // The norms below only feed the log. The Desired column is the correction for that
                // fragment atom.
                double something;
                log.println("<CENTER><B>Check concatenated coordinates</B></CENTER>");
                //check normed value
                something = whatToConcatenate.norm(placedResults);

                log.println("M<sub>res</sub> placed: " + debugPrintout.formatDouble(something));

                //compare new distances with the desired ones
                log.openTable();
                log.openRow();

                log.printBoldCenteredCell(
                        "Atom");
                log.printBoldCenteredCell(
                        "New dM");
                log.printBoldCenteredCell(
                        "Desired");
                log.printBoldCenteredCell("diff");

                double morething;

                for (int i = 0; i < whatToConcatenate.rows; i++) {
                    log.openRow();
                    morething = whatToConcatenate.norm(Vector3D.subtract(placedResults, whatToConcatenate.getRow(i)));

                    log.printCell("" + i);
                    log.printCell("" + debugPrintout.formatDouble(morething));
                    log.printCell("" + debugPrintout.formatDouble(correction[i]));
                    log.printCell(
                            "" + debugPrintout.formatDouble(morething - correction[i]));
                }

                log.closeTable();

                log.endSection();

                FragmentAtomFinalItem fi = store.newFinalWithMetric(fa.lowestLevel, whatToConcatenate, placedResults, false);

                if (log != null && log.enabled) {
                    log.beginSection("Final item:");
                    fi.print(log);
                    log.endSection();
                }
                return;
            }

            FragmentAtomFuseStore.initSingleDim(fa.d2res, store.firstIndices.length, correction, whatToConcatenate, placedResults);
            if (log != null && log.enabled) {
                log.beginSection("Invoked 1D placement");
                log.println("<CENTER><B>Place parameters:</B></CENTER>");
                log.println("d2res=" + fa.d2res);

                log.println("<CENTER><B>Place results:</B></CENTER>");

                log.println("New atom coordinates:");
                log.printVector(placedResults);

                log.println("New coordinates to concatenate:");
                whatToConcatenate.debugPrint(log);
                log.endSection();
            }

            // The last argument is true only for a 2D item; the 2D branch above always passes
            // false.
            FragmentAtomFinalItem fi = store.newFinalWithMetric(fa.lowestLevel, whatToConcatenate, placedResults, fa.dimension == 2);

            if (log != null && log.enabled) {
                log.beginSection("Final item:");
                fi.print(log);
                log.endSection();
                log.println("Atom placement done.");
            }
        }
    }
}
