package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import java.util.BitSet;

public class Clean3D extends MarvinModule implements CallbackIface {
    /**
     * Minimum metric of the orthogonal candidate to treat it as non-singular.
     */
    public static double OPT_CP_MINORTHOCANDIDATE = 0.2;
    /**
     * Tolerance used when comparing residuals.
     */
    public static double OPT_CP_EPS = 0.0001;
    /**
     * Whether only one torsion should be processed.
     */
    public static boolean OPT_CP_ONETORSION = true;
    /**
     * Whether triangulation should stop at torsion wishes once the structure
     * is determined.
     */
    public static boolean OPT_CP_NOTORSIONIFDETERMINED = true;

    /**
     * When set and debug output is enabled, its debugFlag is switched on only for the
     * required-metric computation.
     */
    public static Tracer cltracer = null;

    /**
     * A fragment atom fuse item
     */
    public static class FragmentAtomFuseItem {
        int lowestLevel = -1;
        int atomIndex = -1;
        double coordinates[] = null;
        multiDim baseGeometry = null;
        /**
         * Residual squared metric still to be distributed; triangulate decreases it and
         * placeInSpace uses its square root.
         */
        double d2res = 0;

        int level = 0;
        int nextChoice = 0;
        int fragAtom = -1;
        int kind2 = 0;

        int kind = 0;
        int parentIndex = -1;

        /**
         * Whether the atom should be refined in the next refinement step.
         */
        boolean toRefine = false;
        protected boolean optimized = false;
        boolean checkProximity3D = false;

        /**
         * State value set when triangulation has finished.
         */
        public static final int STATE_TRIANGULATED = 2;
        public static final int STATE_FINISHED = 3;
        /**
         * Starts at 0; triangulate sets it to STATE_TRIANGULATED on every exit from its loop.
         */
        int state = 0;

        /**
         * Places the atom by triangulation, processing its wishes one by one.
         */
        public void triangulate(WishList wishes, FragmentAtomFuseStore store,
                                debugPrintout printout) {
            double m_ortho, prescribedError;
            int nextWish = 0;
            MolAppletRecorder recorder = null;

            if (printout != null && printout.enabled) {
                recorder = new MolAppletRecorder("Triangulation steps", "Triangulation steps");
            }

            // The checks below run in a fixed order on each pass. An optimized atom, a 2D base
            // (handled by placeInSpace), a pending refinement, exhausted wishes, a torsion limit
            // or a determined structure each end triangulation before any wish is consumed.
            do {
                printout.printBold("Triangulation entry");

                // First of all: whether the atom is optimized.
                if (optimized) {
                    printout.println("Atom ready, break.");
                    break;
                }

                // Second: whether the base is two-dimensional, ready for +/- placement.
                if (baseGeometry.rows == 2) {
                    printout.println("Atom is ready for mres+/-, break.");
                    break;
                }

                // Whether the atom was flagged for refinement
                if (toRefine) {
                    printout.println("Refine required, break");
                    break;
                }

                if (!hasMoreWishes()) {
                    printout.println("No more wishes, break.");
                    break;
                }

                // With OPT_CP_ONETORSION, an item whose parentIndex has reached 3 takes no further
                // wishes.
                if (OPT_CP_ONETORSION) {
                    if (parentIndex >= 3) {
                        printout.println("One torsion processed, break.");
                        break;
                    }
                }

                // If all bond lengths and bond angles are assigned,
                // the structure can be considered determined
                // therefore the algorithm should halt.
                if (OPT_CP_NOTORSIONIFDETERMINED) {
                    // The structure counts as determined when the residual is near zero or the
                    // base has at least max(3, cols)-1 rows. For cols=5 that means 4 rows; for
                    // cols of 3 or less it means 2 rows.
                    if ((Math.abs(d2res) < OPT_CP_EPS) ||
                            (Math.max(3, (baseGeometry.cols)) - 1 <= baseGeometry.rows)) {
                        // Only a torsional wish (type 3) is skipped once the structure is
                        // determined; bond length and angle wishes are still processed.
                        if (wishes.getItem(nextWishIndex()).type == 3) {
                            // There is a torsional wish.
                            if (wishes.getItem(nextWishIndex()).type == 3) {
                                printout.println(
                                        "Structure determined, bond angles processed, break.");
                                break;
                            }
                        }
                    }
                }

                if (printout != null && printout.enabled) {
                    printout.printRule();
                    printout.beginSection("Atom state:");
                    writeDebug(printout);
                    printout.endSection();
                }

                // Fetch the next wish item.
                int wi = nextWishIndex();
                WishListItem wli = wishes.getItem(wi);

                if (printout != null && printout.enabled) {
                    printout.print(
                            "<TABLE border=1><TR><TD colspan=2><CENTER><B>Current Wish</B></CENTER></TD></TR>");
                    printout.print("<TR><TD>No:</TD><TD>" + wi + "</TD></TR>");
                    printout.print(
                            "<TR><TD>Choice:</TD><TD>" + getNextChoice() +
                                    "</TD></TR>");
                    printout.print(
                            "<TR><TD>Type:</TD><TD>" + wli.getTypeName() +
                                    "</TD></TR>");
                    printout.print("<TR><TD>Data:</TD><TD>" +
                            debugPrintout.formatDouble(wli.values[getNextChoice()]) +
                            "</TD></TR>");
                    printout.print("</TABLE>");
                    printout.beginSection("wish");
                    wli.printDebug(printout);
                    printout.endSection();
                }

                // If this wish has untried values, a copy aimed at the next choice is queued
                // before the current choice is applied. The copy later explores the alternative
                // placement.
                if (wli.values.length - 1 > getNextChoice()) {
                    // There is a next choice, append.
                    printout.beginSection("More choices (append)");
                    // The store's generation acts as a cap on place variants; once itemCount
                    // reaches it, further alternatives are dropped silently.
                    if (store.generation > store.itemCount()) {
                        FragmentAtomFuseItem faf = copyWithTarget(getNextChoice() +
                                1);
                        store.items.add(faf);
                        // lowestLevel of the copy is its own index in store.items.
                        faf.lowestLevel = myList.sizeOf(store.items) - 1;
                        faf.writeDebug(printout);
                    } else {
                        printout.println("Maximum place variant limit reached, no append");
                    }
                    printout.endSection();
                } // If there is another choice

                // Place according to the current choice.
                if (level == 0) {
                    // The first atom to place: look up its coordinates.
                    setCoordinates(store.fragmentStore.getCoordinates(atomIndex,
                            wli.atoms[1]));
                    // On the first placement the base vector comes from the fragment coordinates,
                    // and the residual is the wish's error evaluated at choice 0.
                    baseGeometry.setVector(store.fragmentCoords(this));
                    setD2res(wli.evaluateError(0, null, null, null, null, null));

                    setWishType(wli.type);
                    addChoice(wli.type);
                    int outcome = 1;

                    if (printout != null && printout.enabled) {
                        printout.println("Init (neighbor:" + wli.atoms[1] + ")");
                        printout.beginSection("Atom state after init");
                        writeDebug(printout);
                        printout.endSection();
                        store.writeFuseHtml(printout, this, null,
                                "" + store.atomCount2, "Atom state", null, null,
                                recorder);
                    }
                } // If first atom to place for this item
                else {
                    if (!optimized) {
                        printout.println("Triangulation step");

                        // The wish's last atom is the reference the atom is moved toward.
                        int cpraIndex = wli.getLastAtom();
                        if (printout != null && printout.enabled)
                            printout.println("target atom: " + cpraIndex);

                        if (printout != null && printout.enabled &&
                                cltracer != null) {
                            cltracer.debugFlag = true;
                            printout.beginSection("Calculating required metrid");
                        }

                        // The required metric uses nextChoice, the value chosen for this wish, not
                        // the first value.
                        double m_req = store.wishDistance(wli, nextChoice, this);

                        if (printout != null && printout.enabled) {
                            if (cltracer != null) {
                                cltracer.debugFlag = false;
                                printout.endSection();
                            }
                            printout.println("Required metrid: " +
                                    debugPrintout.formatDouble(m_req));
                        }

                        printout.beginSection("Orthogonalisation");
                        // Starting candidate is the vector from this atom to the target atom,
                        // before orthogonalisation.
                        double c_jno[] = V.subtract(store.fragmentStore.
                                getCoordinates(atomIndex, cpraIndex),
                                getCoordinates());
                        if (printout != null && printout.enabled) {
                            printout.println("Initial orthogonal candidate (c_jno - c):");
                            printout.printVector(c_jno);
                        }
                        prescribedError = 0;

                        // Schmidt orthogonalisation against the base vectors.
                        printout.println(
                                "<CENTER><B>Schmidt orthogonalisation</B></CENTER>");

                        // Gram-Schmidt step in the base metric: each base row's component is
                        // removed from c_jno, and its squared size, dX²*baseM, is added to
                        // prescribedError. The removal must finish before m_ortho is measured.
                        for (int base_i = 0; base_i < baseGeometry.rows; base_i++) {
                            double curBase_i[] = baseGeometry.getRow(base_i);

                            double dX_i = V.tripleDotMin(curBase_i, c_jno,
                                    (baseGeometry.getVector()));
                            double baseM = V.weightedSqNorm(curBase_i,
                                    (baseGeometry.getVector()));
                            prescribedError += sqr(dX_i) * baseM;

                            double delta[] = V.scale(baseM * dX_i,
                                    curBase_i);
                            V.subtractInto(c_jno, delta);
                            if (printout != null && printout.enabled) {
                                printout.println("<B>Process base vector " + base_i +
                                        "</B>");
                                printout.println(
                                        "baseM<sub>i</sub>=" +
                                        debugPrintout.formatDouble(baseM));
                                printout.println(
                                        "dX<sub>i</sub>=" +
                                        debugPrintout.formatDouble(dX_i));
                                printout.println(
                                        "M<sub>pres</sub>=" +
                                        debugPrintout.formatDouble(prescribedError));
                                printout.println("base_i:");
                                printout.printVector(curBase_i);
                                printout.println("new orthogonal candidate:");
                                printout.printVector(c_jno);
                            }
                        }

                        if (printout != null && printout.enabled) {
                            printout.println(
                                    "Orthogonal candidate after orthogonalisaton:");
                            printout.printVector(c_jno);

                            printout.println("Backcheck orthogonality");
                            for (int base_i = 0;
                                         base_i < baseGeometry.rows; base_i++) {
                                double dX_i = V.tripleDotMin(baseGeometry.getRow(base_i),
                                        c_jno, baseGeometry.getVector());
                                printout.println("<B>Process base vector " + base_i +
                                        "</B>");
                                printout.println(
                                        "dX<sub>i</sub>=" +
                                        debugPrintout.formatDouble(dX_i));
                                // A leftover component above 0.0001 after orthogonalisation only
                                // triggers a warning; placement goes on.
                                if (Math.abs(dX_i) > 0.0001) {
                                    System.err.
                                            println("Warning! Orthogonalisation mismatch!");
                                }
                            }
                        }

                        m_ortho = V.weightedSqNorm(c_jno,
                                baseGeometry.getVector());

                        if (printout != null && printout.enabled)
                            printout.println(
                                    "M_ortho = " + debugPrintout.formatDouble(m_ortho));

                        printout.endSection();

                        // At or below OPT_CP_MINORTHOCANDIDATE, the candidate adds no usable new
                        // direction, so the atom is not moved.
                        if (Math.abs(m_ortho) <= OPT_CP_MINORTHOCANDIDATE) {
                            printout.println("Singular orthogonal candidate");

                            // The wish still counts as met when the residual already equals
                            // required plus prescribed within OPT_CP_EPS. Otherwise toRefine is
                            // set, and the next loop pass breaks on it.
                            if (Math.abs(d2res - m_req - prescribedError) < OPT_CP_EPS) {
                                // No place was calculated (the metrid is singular).
                                addChoice(wli.type);
                                int outcome = 2;
                            } else {
                                toRefine = true;
                                int outcome = 3;
                            }
                        } // if d2v <<
                        else {
                            // Non-singular vector
                            printout.println("nonsingular ortho");
                            // Solves for the step along the orthogonal direction; for example,
                            // d2res=4, m_req=1, prescribedError=0 and m_ortho=2 give
                            // f=(4-1+0+2)/(2*2)=1.25.
                            double f = (d2res - m_req + prescribedError + m_ortho) /
                                    (2 * m_ortho);

                            // Subtracting -f times c_jno moves the atom forward by f times the
                            // orthogonal candidate.
                            V.subtractInto(coordinates, V.scale( -f,
                                    c_jno));
                            // The residual shrinks by m_ortho*f²; with the numbers above,
                            // 4-2*1.5625 leaves d2res=0.875. The debug table rebuilds the old
                            // value by adding this term back.
                            d2res -= m_ortho * sqr(f);
                            // The new direction is added as the next base row, scaled by
                            // 1/sqrt(|m_ortho|); m_ortho is above the singular threshold here, so
                            // the division is finite.
                            baseGeometry.setRow(baseGeometry.rows,
                                    V.scale(1 /
                                            Math.sqrt(Math.abs(m_ortho)), c_jno));

                            addChoice(wli.type);
                            int outcome = 2;

                            if (printout != null && printout.enabled) {
                                printout.println("Atom moved.");
                                printout.print(
                                        "<TABLE border=1><TR><TD colspan=2><B><CENTER>Triangulation parameters</CENTER></B></TD></TR>");
                                printout.print(
                                        "<TR><TD><B><CENTER>Data</CENTER></B></TD><TD><B><CENTER>Value</CENTER></B></TD></TR>");
                                printout.println("<TR><TD>prev. M<SUB>res</SUB>:</TD><TD>" +
                                        debugPrintout.formatDouble(d2res +
                                        m_ortho * sqr(f)) + "</TD></TR>");
                                printout.println("<TR><TD>M<SUB>ortho</SUB>:</TD><TD>" +
                                        debugPrintout.formatDouble(m_ortho) +
                                        "</TD></TR>");
                                printout.println("<TR><TD>M<SUB>pres</SUB>:</TD><TD>" +
                                        debugPrintout.formatDouble(prescribedError) +
                                        "</TD></TR>");
                                printout.println("<TR><TD>M<SUB>req</SUB>:</TD><TD>" +
                                        debugPrintout.formatDouble(m_req) +
                                        "</TD></TR>");
                                printout.println("<TR><TD>Scale f:</TD><TD>" +
                                        debugPrintout.formatDouble(f) + "</TD></TR>");
                                printout.println("<TR><TD>M<SUB>res</SUB>:</TD><TD>" +
                                        debugPrintout.formatDouble(d2res) +
                                        "</TD></TR>");
                                printout.println("</TABLE>");

                                printout.beginSection("Atom state after move");
                                writeDebug(printout);
                                printout.endSection();
                                store.writeFuseHtml(printout, this, null,
                                        "" + store.atomCount2, "Atom state", null,
                                        null, recorder);

                                printout.printBold("Invoke proximity backcheck");
                                FragmentAtomFuseItem f2 = null;
                                BitSet checkedBigNeighbors = new
                                        BitSet(store.firstIndices.length);
                                int bc = store.
                                        proximityCheck(this, f2, d2res, wishes,
                                        null,
                                        null, checkedBigNeighbors, null, printout);
                                printout.println("   results: " + bc);
                                // Bit 2 of the proximity result is reported as a triangulation
                                // failure. This check runs only when debug output is enabled.
                                if ((bc & 2) != 0) {
                                    System.err.println("Triangulation failed!");
                                }
                            } // printout != null && printout.enabled

                        } // if d2v >>
                    } // if not optimized
                } // else if first atom to place
            } while (true);

            // Triangulation finished for this item.
            state = STATE_TRIANGULATED;

            // Before the exit, the mandatory wishes are recorded.
            printout.printRule();
            printout.println("<B>Look for required wishes</B>");

            printout.println("There can be requires wishes");
            int nonrequired = 0;
            for (int w = 0; w < wishes.getWishCount(); w++) {
                int wtype = wishes.getItem(w).type;
                int required = 0;
                switch (wtype) {
                    case 1:
                        required = 1;
                        printout.println("Needed: BLEN");
                        break;
                    case 2:
                        if (parentIndex >= 2) {
                            required = 1;
                            printout.println("Needed: BANGL");
                        }
                        break;
                    default:
                        break;
                } // switch

                if (required != 0) {
                    // If it has not been recorded yet, record it.
                    if (!containsWish(w))
                        recordWishChoice(0, w, 0);
                }
            } // Loop for all wishes.

            if (printout != null && printout.enabled) {
                printout.printRule();
                printout.println("<B>Triangulation finished</B>");

                printout.beginSection("Atom state:");
                writeDebug(printout);
                printout.endSection();
                store.writeFuseHtml(printout, this, null, "" + store.atomCount2,
                        "Atom state", null, null, recorder);
                recorder.writeHtmlPage(printout);
            }
            return;
        } //triangulate

        /**
         * Computes the RMS error of the bond length and bond angle wishes of
         * this item.
         *
         * @return the sum of the two RMS components, which are also stored in
         *         components
         */
        public double computeError(WishList wishList, FragmentStore fragStore,
                                   double[] components) {
            double distRes = 0, angleRes = 0;
            double[] tmp;
            int numRes = 0, numRes1 = 0;

            // iterating over all wishes
            int counter = wishCount();

            // Each recorded wish is scored with the choice stored at the same position, not with
            // the current nextChoice.
            for (int i = 0; i < counter; i++) {
                WishListItem item = wishList.getItem(getWish(i));
                tmp = getCoordinates();
                int[] neighborFragmentIndices = null;
                double[] neighborCoordinates = null;
                double prescribedM = 0.0;

                switch (item.type) {
                case 1:
                    double totalError = V.sqNorm(V.subtract(
                            tmp,
                            fragStore.getCoordinates(atomIndex,
                                                     item.atoms[1])));
                    // Distance residual is the actual distance minus the wished length, squared.
                    distRes += sqr(Math.sqrt(totalError) - item.values[getChoiceAt(i)]);
                    numRes++;
                    break;
                case 2:
                    double xx = WishListItem.angleOf(tmp, fragStore.
                            getCoordinates(atomIndex, item.atoms[1]), fragStore.
                            getCoordinates(atomIndex, item.atoms[2]));
                    // The angle difference is wrapped into [-180, 180] degrees; a wish of 170
                    // against an actual -170 gives 340, which wraps to -20.
                    xx = item.values[getChoiceAt(i)] - xx;
                    while (xx > 180)xx -= 360;
                    while (xx < -180)xx += 360;
                    angleRes += sqr(xx);
                    numRes1++;
                    break;
                default:
                    break;
                }
            }

            // normalize
            if(numRes1 != 0) {
                angleRes = Math.sqrt(angleRes / numRes1);
            } else {
                angleRes = 0;
            }

            if(numRes != 0) {
                distRes = Math.sqrt(distRes / numRes);
            } else {
                distRes = 0;
            }

            // components must hold at least two entries: distance RMS first, then angle RMS. The
            // returned sum adds a length and a degree value unweighted.
            components[0] = distRes;
            components[1] = angleRes;

            return distRes + angleRes;
        }

        /**
         * When the base is two-dimensional, moves the atom out of the base
         * plane to one side and places a copy on the other side.
         */
        public void placeInSpace(FragmentAtomFuseStore fuseStore,
                                 debugPrintout printout) {
            // Acts only on a 2D base with a residual above 0.0001. With another row count and a
            // larger residual, the method does nothing.
            if (baseGeometry.rows == 2 && d2res > 0.0001) {
                printout.printBold("+/- place");

                subSpace sp = new subSpace(null);
                sp.setVectors(baseGeometry);
                sp.orthogonalize();

                // An empty orthogonal complement leaves the atom and the base unchanged.
                if (sp.orthogonal.rows != 0) {
                    if (printout != null && printout.enabled) {
                        printout.println("In-space orthogonals:");
                        sp.orthogonal.debugPrint(printout);
                    }

                    // The leftover squared residual becomes the out-of-plane offset; for
                    // d2res=0.25, the two placements sit at +0.5 and -0.5 along the new direction.
                    double scaleF = Math.sqrt(Math.abs(d2res));

                    // Move atoms there.
                    double newBase[] = sp.orthogonal.getRow(0);
                    // The out-of-plane direction becomes the third base row before the copy is
                    // made, so both mirror images share it.
                    baseGeometry.setRow(2, newBase);

                    // The copy is taken before this atom moves, so it starts from the in-plane
                    // position and is then shifted to the opposite side.
                    FragmentAtomFuseItem minusPlace = copyWithTarget(0);
                    coordinates = V.add(coordinates, V.scale(scaleF,
                            newBase));
                    minusPlace.coordinates =
                            V.add(minusPlace.coordinates,
                                  V.scale(-scaleF,
                                          newBase));

                    // If the variant cap is reached, the mirror image is discarded and only the +
                    // placement remains.
                    if (fuseStore.generation > fuseStore.itemCount()) {
                        fuseStore.items.add(minusPlace);
                        minusPlace.lowestLevel = myList.sizeOf(fuseStore.items) - 1;
                    }
                }
            } else if (d2res <= 0.0001) {
                printout.println("Atom is fine, d2res is too small to do anything.");
            }
        }


    }



}
