package beldetia.marvin.modules;

import java.util.BitSet;

class Optimization {
  final static int MODE_VERBOSE = 1;
  final static int SNAPSHOT_LIMIT = 48;
  Clean3D.ProgressTool.Canceller cancellable = null;
  boolean active = true;
  double[] buffer = null;
  BitSet mask = null;

  // Workspace is a memory space of doubles that behaves like a stack.
  // A negative amount (re)initializes the shared space. A positive amount takes
  // that many zeroed doubles from the actual top of the shared space, or gets
  // a fresh array when the shared space is missing or too small.
  public static class workingSpace {
    // Shared underlying data space.
    public static double[] base = null;
    // Keeps the actual number of allocated space.
    public static int space = 0;
    // Offset from the beginning of the workspace space, marked as 'empty'.
    public static int currentPos = 0;
    // Current working space in the workingSpace stack.
    public double[] w = null;
    // Position of current working space (buffer) on the working space base.
    public int wp = -1;

    public workingSpace(int amount) {
      if (amount < 0) {
        // If amount < 0 this means we initialize the working space (fixed).
        // An existing working space is not reallocated but reset.
        if (workingSpace.base == null) {
          workingSpace.base = new double[-amount];
          workingSpace.space = -amount;
          workingSpace.currentPos = 0;
        } else {
          System.err.println("Reallocation is not allowed in workingSpace yet, doing reset.");
          workingSpace.base = new double[-amount];
          workingSpace.space = -amount;
          workingSpace.currentPos = 0;
        }
      } else {
        // When the shared space is missing or too short, a private array of exactly amount doubles
        // is used and currentPos is not advanced. For example, space 100, currentPos 90 and amount
        // 20 give 110 > 100, so a new array is made.
        if (workingSpace.base == null || workingSpace.currentPos + amount
            > workingSpace.space) {
          // not enough space
          this.w = new double[amount];
          this.wp = 0;
        } else {
          this.wp = workingSpace.currentPos;
          this.w = workingSpace.base;
          // Slices are released only when a caller rewinds currentPos to a saved value, so takes
          // and releases must nest like a stack.
          workingSpace.currentPos += amount;
          // Reused shared memory keeps old values, so the slice is cleared. A fresh Java array
          // already starts zeroed.
          fillZero(amount, this.w, this.wp);
        }
      }
    }
  }

  public static class RICTStep {
    public static final int MODE_STEEPEST_DESENT = 0;
    public static final int MODE_CONJ_GRAD = 1;
    public static final int MODE_GEOMETRIC = 2;
    // Debug informations are written on it when it is set and enabled.
    public static Clean3D.debugPrintout debugInfo = null;
    // Maximum number of cycles.
    public int maxCycle = 40;
    // Actual cycle.
    public int cycle = -1;
    // Convergence criteria (on Cartesian step max element).
    public double xLimit = 1e-06;
    // Maximum allowed Cartesian step element.
    public double scale = 0.2;

    // Implicit internal coordinate optimization step
    public int a(RICT r) {
      boolean debug = false;

      if (debugInfo != null && debugInfo.enabled) {
        debug = true;
      }

      final int nDim = r.getDimension();
      final int nA = r.getAtomCount();
      final int nQ = r.getCoordinateCount();
      final int nC = nA * nDim;
      double[] xOld = r.getCartesianCoordinates();
      if (debug) {
        doubleArrayDebug("Initial Cartesian coordinates", nC, xOld, 0, debugInfo);
        r.saveSnapshot();
      }

      int[][] q = r.getDefinitions();

      r.getDeltas();

      int nCyc;

      if (debug) {
        debugInfo.println(" We are going to make an internal coordinate step! ");
        debugInfo.println("nA: " + nA + " nC: " + nC + " nQ: " + nQ + " nDim: " + nDim);
      }

      // allocNo marks the workspace top before the loop. Both the per-cycle rewind and the final
      // rewind return to it.
      int allocNo = 0;
      // Only 3D coordinates are supported.
      if (nDim != 3) {
        // Only a three-dimensional layout is handled: atom i uses elements 3i to 3i+2.
        return 1;
      }

      double[] q0 = r.getValues();
      copySegment(nQ, q0, 0);

      double[] dQ = new double[nQ];
      double[] r_k = new double[nQ];
      double[] lambda_k = new double[nQ];
      double[] e_k = new double[nQ];
      double[] nu_k = new double[nQ];

      double[] p_k = new double[nC];
      double[] p_k_minus_one = new double[nC];
      double[] x_k = new double[nC];
      fillZero(nC, p_k_minus_one, 0);
      double New_Scale = 0.0;
      allocNo = workingSpace.currentPos;


      // The bound is inclusive, so maxCycle = 40 allows 41 cycles before giving up with 1.
      for (nCyc = 0; nCyc <= this.maxCycle; nCyc++) {
        cycle = nCyc;
        final int cc = nCyc % 5;
        Matrix Bi = new Matrix(nDim, nQ);

        // Internal coordinate set values of current coordinate set.
        computeDifferences(nA, nDim, nQ, xOld, q, q0, dQ);
        Matrix B = computeJacobian(nA, 0, nDim, nQ, xOld, q, Bi);

        if (nCyc == 0 && debug) {
          B.print("Full B-matrix:", debugInfo);
          debugInfo.println("Starting coordinates: ");
          for (int i = 0; i < nA; i++) {
            for (int k = 0; k < 3; k++) {
              debugInfo.print(" " + xOld[i * 3 + k]);
            }
            debugInfo.newLine();
          }
        }
        B.scaleDiagonal(0.00000001);
        if (debug) {
          doubleArrayDebug("Desired internal coordinate step:", nQ, dQ, 0, debugInfo);
          doubleArrayDebug("Eigenvalues of the full B-matrix:", B.bottom.rows,
            B.bottom.data, B.bottom.offset, debugInfo);
          doubleArrayDebug("Eigenvalues of the frozen part B-matrix:", B.bottom.rows,
            B.bottom.data, B.bottom.offset, debugInfo);
        }
        solveTransposedVectorInto(B, dQ, 0, p_k, 0);
        applyVectorInto(B, p_k, 0, r_k, 0);

        // From cycle 20 on, every fifth cycle (20, 25, … 40) resets the target q0 to the current
        // values plus the step that B can realize. Later cycles then aim at that target instead of
        // the original one.
        if (nCyc > 15 && cc == 0) {
          double[] qActual = computeCoordinates(nA, nDim, nQ, xOld, q, null);
          add(nQ, qActual, 0, r_k, 0, q0, 0);
        }

        if (debug) {
          doubleArrayDebug("Internal coordinate representation of the Cartesian step:",
            nQ, r_k, 0, debugInfo);
        }

        double xMax = maxValue(nC, p_k, 0, true);
        // Convergence is tested on the largest element of the Cartesian step p_k against xLimit,
        // before any scaling.
        boolean converged = xMax <= this.xLimit;
        if (debug) {
          debugInfo.println("Cycle: " + nCyc + " dXMax: " + xMax + " Limit: " + this.xLimit + " "
            + converged);
        }
        // A NaN or infinite xMax never compares as converged, so it is caught here before the
        // convergence return.
        if (Double.isInfinite(xMax) || Double.isNaN(xMax)) {
          if (debug) {
            debugInfo.println("NAN OR INF STEP, FAILED!");
          }
          return 1;
        }

        // Workspace slices taken during this cycle are released by rewinding to the position saved
        // before the loop.
        workingSpace.currentPos = allocNo;

        if (converged) {
          // Returns 0 only on convergence. Every other exit returns 1.
          return 0;
        }

        double scale = 1.0;

        // New_Scale is 0 in the first cycle, so the previous step is mixed in only after a step
        // has been taken. Mixing happens only when the new step points against the previous one
        // (sp < 0) and beta < 0.8.
        if (New_Scale > 0.0) {
          double sp = dot(nC, p_k, 0, p_k_minus_one, 0);
          if (sp < 0.0) {
            // more of the conj. gradient
            double prevLength = Math.sqrt(dot(nC, p_k_minus_one, 0, p_k_minus_one, 0)) / New_Scale;
            // sp is negative here, so the denominator exceeds 1 and beta lies in (0, 1). For
            // example, |p_prev| = 2 and New_Scale = 0.5 give length 4. With sp = -2, beta = 1/1.5
            // ≈ 0.667, and p_k becomes 0.667·p_k + 0.5·p_prev.
            double beta = 1.0 / (1.0 - sp / (Math.sqrt(dot(nC, p_k_minus_one, 0, p_k_minus_one, 0)) / New_Scale));
            if (beta < 0.80) {
              // x_k is only scratch for the scaled previous step here; it is overwritten by the
              // trial geometry below.
              addScaled(nC, scaleInto(nC, p_k_minus_one, 0, (1.0 + New_Scale) * (1.0 - beta), x_k, 0), 0,
                beta, p_k, 0, p_k, 0);
              // p_k changed, so its largest element is taken again before the step-size limit is
              // applied.
              xMax = maxValue(nC, p_k, 0, true);
              if (debug) {
                debugInfo.println("BackScale: " + beta);
              }
            }
          }
        }
        // Limits the step so that its largest element equals scale. For example, xMax 0.5 with
        // scale 0.2 gives 0.4. x_k is a trial geometry, and xOld is not yet changed.
        if (xMax > this.scale) {
          scale = this.scale / xMax;
          x_k = addScaled(nC, xOld, 0, scale, p_k, 0, x_k, 0);
          if (debug) {
            debugInfo.println("ScaleAllowed: " + scale);
          }
        } else {
          x_k = add(nC, xOld, 0, p_k, 0, x_k, 0);
        }

        // dQ now holds the internal coordinate change that the trial step really produces, which
        // is then compared with r_k.
        computeDifferences(nA, nDim, nQ, xOld, q,
          computeCoordinates(nA, nDim, nQ, x_k, q, null), dQ);

        // The ratio works out to (dQ·r_k)/(dQ·dQ), so the normalization of dQ cancels. It is
        // clamped to [0.01, 1] and multiplied by the step-size limit. For example, ratio 0.5 and
        // scale 0.4 give factor 0.2, while a ratio of 3 gives 0.4.
        final double factor = Math.max(0.01,Math.min(1.0,
            dot(nQ, normalizedCopy(nQ, dQ, 0, null), 0, r_k, 0) /
            dot(nQ, normalizedCopy(nQ, dQ, 0, null), 0, dQ, 0))) * scale;
        // xOld is moved in place by the damped step p_k·factor.
        addScaled(nC, xOld, 0, factor, p_k, 0, xOld, 0);
        // Remembers the applied factor, which scales the previous step length in the next cycle's
        // mixing.
        New_Scale = factor;
        if (debug) {
          doubleArrayDebug("Realized internal coordinate step:", nQ, dQ, 0, debugInfo);
          doubleArrayDebug("Cartesian coordinate step before scale", nC, p_k, 0,
            debugInfo);
          debugInfo.println("Scaling step by: " + factor);
          doubleArrayDebug("Cartesian coordinates after step", nC, x_k, 0, debugInfo);
          doubleArrayDebug(
            "Internal coordinates after step:", nQ,
            computeCoordinates(nA, nDim, nQ, xOld, q, null), 0, debugInfo);
          r.saveSnapshot();
        }
        // The step actually used, after any mixing and before damping, becomes the previous step
        // for the next cycle.
        copy(nC, p_k, 0, p_k_minus_one, 0);
      }

      workingSpace.currentPos = allocNo;
      return 1;
    }

    // Implicit internal coordinate optimization step keeping frozen coordinates
    public int b(RICT r) {
      boolean debug = false;
      if (debugInfo != null && debugInfo.enabled) {
        debug = true;
      }

      int nDim = r.getDimension();
      int nA = r.getAtomCount();
      int nQ = r.getCoordinateCount();
      int nC = nA * nDim;
      double[] xOld = r.getCartesianCoordinates();
      if (debug) {
        doubleArrayDebug("Initial Cartesian coordinates", nC, xOld, 0, debugInfo);
        r.saveSnapshot();
      }
      int[][] q = r.getDefinitions();

      r.getDeltas();

      int nCyc;

      if (debug) {
        debugInfo.println(" We are going to make an internal coordinate step! ");
        debugInfo.println("nA: " + nA + " nC: " + nC + " nQ: " + nQ + " nDim: " + nDim);
      }

      int allocNo = 0;
      // Only 3D coordinates are supported.
      if (nDim != 3) {
        return 1;
      }

      double[] q0 = r.getValues();

      copySegment(nQ, q0, 0);

      double[] dQ = new double[nQ];
      double[] r_k = new double[nQ];
      double[] lambda_k = new double[nQ];
      double[] e_k = new double[nQ];
      double[] nu_k = new double[nQ];

      double[] p_k = new double[nC];
      double[] p_k_minus_one = new double[nC];
      double[] x_k = new double[nC];
      fillZero(nC, p_k_minus_one, 0);
      double New_Scale = 0.0;
      allocNo = workingSpace.currentPos;

      for (nCyc = 0; nCyc <= this.maxCycle; nCyc++) {
        this.cycle = nCyc;
        int cc = nCyc % 5;
        Matrix B = new Matrix(nQ, nC);
        Matrix BF = null;

        // Internal coordinate set values of current coordinate set.
        computeDifferences(nA, nDim, nQ, xOld, q, q0, dQ);

        // The frozen count decides whether B_jacobianMM is asked for the frozen-part matrix.
        int nFrozen = 0;
        // e_k is overwritten by the constrained step below, so it is cleared each cycle.
        // Afterwards it holds the desired change only for frozen coordinates and zero for all
        // others.
        fillZero(nQ, e_k, 0);
        for (int i = 0; i < nQ; i++) {
          // The frozen flag lives above the 4-bit type field. For example, q[i][0] = 19 is a
          // frozen bond length (19 & 15 = 3).
          if ((q[i][0] & RICT.FROZEN) == RICT.FROZEN) {
            // frozen coordinate found
            e_k[i] = dQ[i];
            nFrozen++;
          }
          // tell how many integers we have in the corresponding coordinate definition
          int coordLength = 0;
          // coordLength is used only for the debug listing. Types 5 to 7 and torsion all print
          // four atom indices.
          switch (q[i][0] & RICT.TYPE_MASK) {
            case RICT.CARTESIAN_X:
            case RICT.CARTESIAN_Y:
            case RICT.CARTESIAN_Z: {
              coordLength = 1;
              break;
            }
            case RICT.BOND_LENGTH: {
              coordLength = 2;
              break;
            }
            case RICT.BOND_ANGLE: {
              coordLength = 3;
              break;
            }
            default: {
              coordLength = 4;
            }
          }

          if (nCyc == 0 && debug) {
            debugInfo.print(i + ": qDef: " + q[i][0] + "   ");
            for (int p = 1; p <= coordLength; p++) {
              debugInfo.print(" " + q[i][p]);
            }
            debugInfo.newLine();
          }
        }
        BF = B_jacobianMM(nA, nDim, nQ, xOld, q, B, BF, (nFrozen > 0));

        if (nCyc == 0 && debug) {
          B.print("Full B-matrix:", debugInfo);
          debugInfo.println("Starting coordinates: ");
          for (int i = 0; i < nA; i++) {
            for (int k = 0; k < 3; k++) {
              debugInfo.print(" " + xOld[i * 3 + k]);
            }
            debugInfo.newLine();
          }
        }

        // The diagonal factor here is 0.001, while a() uses 1e-8.
        B.scaleDiagonal(0.001);
        // BF is used in the solve below only when it is non-null.
        boolean BFexists = BF != null;
        if (BFexists)
          BF.scaleDiagonal(0.001);

        if (debug) {
          doubleArrayDebug("Desired internal coordinate step:", nQ, dQ, 0, debugInfo);
          doubleArrayDebug("Eigenvalues of the full B-matrix:", B.bottom.rows,
            B.bottom.data, B.bottom.offset, debugInfo);
          doubleArrayDebug("Eigenvalues of the frozen part B-matrix:", BF.bottom.rows,
            BF.bottom.data, BF.bottom.offset, debugInfo);
        }

        if (BFexists) {
          // generate fully constrained step
          solveVectorInto(B, dQ, 0, x_k, 0);
          multiplyVector(B, x_k, 0, r_k, 0);
          solveVectorInto(BF, e_k, 0, x_k, 0);
          multiplyVector(B, x_k, 0, nu_k, 0);
          x_k = solveVectorInto(BF, r_k, 0, x_k, 0);
          e_k = multiplyVector(B, x_k, 0, e_k, 0);
          dQ = add(nQ, nu_k, 0, subtract(nQ, r_k, 0, e_k, 0), 0, dQ, 0);

          // With frozen coordinates present, the target q0 is reset every fifth cycle from cycle 5
          // on, using the constrained dQ.
          if (nCyc != 0 && cc == 0) {
            double[] qActual = computeCoordinates(nA, nDim, nQ, xOld, q, null);
            add(nQ, qActual, 0, dQ, 0, q0, 0);
          }
        }

        solveVectorInto(B, dQ, 0, p_k, 0);
        multiplyVector(B, p_k, 0, r_k, 0);

        if (debug) {
          doubleArrayDebug("Internal coordinate representation of the Cartesian step:", nQ, r_k, 0, debugInfo);
        }

        double xMax = maxValue(nC, p_k, 0, true);
        final boolean converged = xMax <= this.xLimit;
        if (debug) {
          debugInfo.println("Cycle: " + nCyc + " dXMax: " + xMax + " Limit: " + this.xLimit + " "
            + converged);
        }
        if (Double.isInfinite(xMax) || Double.isNaN(xMax)) {
          if (debug) {
            debugInfo.println("NAN OR INF STEP, FAILED!");
          }
          return 1;
        }

        workingSpace.currentPos = allocNo;

        if (converged) {
          return 0;
        }

        double factor = 1.0;

        if (New_Scale > 0.0) {
          double sp = dot(nC, p_k, 0, p_k_minus_one, 0);
          if (sp < 0.0) {
            // more of the conj. gradient
            double prevLength = Math.sqrt(dot(nC, p_k_minus_one, 0, p_k_minus_one, 0)) / New_Scale;
            double beta = 1.0 / (1.0 - sp / (Math.sqrt(dot(nC, p_k_minus_one, 0, p_k_minus_one, 0)) / New_Scale));
            if (beta < 0.80) {
              addScaled(nC, scaleInto(nC, p_k_minus_one, 0, (1.0 + New_Scale) * (1.0 - beta), x_k, 0), 0,
                beta, p_k, 0, p_k, 0);
              xMax = maxValue(nC, p_k, 0, true);
              if (debug) {
                debugInfo.println("BackScale: " + beta);
              }
            }
          }
        }
        if (xMax > this.scale) {
          factor = this.scale / xMax;
          x_k = addScaled(nC, xOld, 0, factor, p_k, 0, x_k, 0);
          if (debug) {
            debugInfo.println("ScaleAllowed: " + factor);
          }
        } else {
          x_k = add(nC, xOld, 0, p_k, 0, x_k, 0);
        }

        computeDifferences(nA, nDim, nQ, xOld, q,
          computeCoordinates(nA, nDim, nQ, x_k, q, null), dQ);

        final double quot = dot(nQ, normalizedCopy(nQ, dQ, 0, null), 0, r_k, 0) /
          dot(nQ, normalizedCopy(nQ, dQ, 0, null), 0, dQ, 0);
        final double alpha = Math.max(0.01,Math.min(1.0, quot)) * factor;

        addScaled(nC, xOld, 0, alpha, p_k, 0, xOld, 0);
        New_Scale = alpha;
        if (debug) {
          doubleArrayDebug("Realized internal coordinate step:", nQ, dQ, 0, debugInfo);
          doubleArrayDebug("Cartesian coordinate step before scale", nC, p_k, 0,
            debugInfo);
          debugInfo.println("Scaling step by: " + alpha);
          doubleArrayDebug("Cartesian coordinates after step", nC, x_k, 0, debugInfo);
          doubleArrayDebug(
            "Internal coordinates after step:", nQ,
            computeCoordinates(nA, nDim, nQ, xOld, q, null), 0, debugInfo);
          r.saveSnapshot();
        }
        copy(nC, p_k, 0, p_k_minus_one, 0);
      }

      workingSpace.currentPos = allocNo;
      return 1;
    }

    // PRINTOUT FUNCTIONS
    public void a(RICT r, int[] smap, Clean3D.debugPrintout d) {
      // smap gives the number printed after 'm:' for each atom index.
      int nA = r.getAtomCount();
      d.println("Atom count: " + nA);
      int nQ = r.getCoordinateCount();
      d.println("Internal coordinates: " + nQ);
      d.openTable();
      d.openRow();
      d.printBoldColSpanCell(4, "Cartesian coordinates");

      d.openRow();
      d.printBoldCenteredCell("#");
      d.printBoldCenteredCell("X");
      d.printBoldCenteredCell("Y");
      d.printBoldCenteredCell("Z");
      double[] xOld = r.getCartesianCoordinates();
      for (int i = 0; i < nA; i++) {
        d.openRow();
        d.printBoldCenteredCell("" + i + "m:" + smap[i]);
        d.printCell("" + Clean3D.debugPrintout.formatDouble(xOld[3 * i]));
        d.printCell("" + Clean3D.debugPrintout.formatDouble(xOld[3 * i + 1]));
        d.printCell("" + Clean3D.debugPrintout.formatDouble(xOld[3 * i + 2]));
      }

      d.closeTable();
      d.openTable();

      d.openRow();
      d.printBoldColSpanCell(7, "Internal coordinates");
      d.openRow();
      d.printBoldCenteredCell("#");
      d.printBoldCenteredCell("type");
      d.printBoldCenteredCell("A1");
      d.printBoldCenteredCell("A2");
      d.printBoldCenteredCell("A3");
      d.printBoldCenteredCell("A4");
      d.printBoldCenteredCell("value");
      int[][] q = r.getDefinitions();
      double[] qValues = r.getValues();
      for (int i = 0; i < nQ; i++) {
        d.openRow();
        d.printBoldCenteredCell("" + i);
        switch (q[i][0] & RICT.TYPE_MASK) {
          case RICT.CARTESIAN_X:
            d.printCell("Cartesian X");
            // smap must have an entry for every atom index that appears in a definition.
            d.printCell("" + q[i][1] + "m:" + smap[q[i][1]]);
            d.printCell("");
            d.printCell("");
            d.printCell("");
            d.printCell("" + Clean3D.debugPrintout.formatDouble(qValues[i]));
            break;
          case RICT.CARTESIAN_Y:
            d.printCell("Cartesian Y");
            d.printCell("" + q[i][1] + "m:" + smap[q[i][1]]);
            d.printCell("");
            d.printCell("");
            d.printCell("");
            d.printCell("" + Clean3D.debugPrintout.formatDouble(qValues[i]));
            break;
          case RICT.CARTESIAN_Z:
            d.printCell("Cartesian Z");
            d.printCell("" + q[i][1] + "m:" + smap[q[i][1]]);
            d.printCell("");
            d.printCell("");
            d.printCell("");
            d.printCell("" + Clean3D.debugPrintout.formatDouble(qValues[i]));
            break;
          case RICT.BOND_LENGTH:
            d.printCell("Bond length");
            d.printCell("" + q[i][1] + "m:" + smap[q[i][1]]);
            d.printCell("" + q[i][2] + "m:" + smap[q[i][2]]);
            d.printCell("");
            d.printCell("");
            d.printCell("" + Clean3D.debugPrintout.formatDouble(qValues[i]));
            break;
          case RICT.BOND_ANGLE:
            d.printCell("Bond angle");
            d.printCell("" + q[i][1] + "m:" + smap[q[i][1]]);
            d.printCell("" + q[i][2] + "m:" + smap[q[i][2]]);
            d.printCell("" + q[i][3] + "m:" + smap[q[i][3]]);
            d.printCell("");
            // Angle values are in radians and are printed in degrees. For example, π/2 prints as
            // 90.
            d.printCell("" + Clean3D.debugPrintout.formatDouble(qValues[i] * 180.0 / Math.PI));
            break;
          case RICT.TORSION:
            d.printCell("Torsion");
            d.printCell("" + q[i][1] + "m:" + smap[q[i][1]]);
            d.printCell("" + q[i][2] + "m:" + smap[q[i][2]]);
            d.printCell("" + q[i][3] + "m:" + smap[q[i][3]]);
            d.printCell("" + q[i][4] + "m:" + smap[q[i][4]]);
            d.printCell("" + Clean3D.debugPrintout.formatDouble(qValues[i] * 180.0 / Math.PI));
            break;
          // Types 5 to 7 get a row with only the index cell.
          default:
            break;
        }

      }
      d.closeTable();
    }
  }

  // Interface to be fulfilled by rict classes.
  public interface RICT {

    /**
     * The low four bits of a definition's first integer give its type. Higher bits such as FROZEN
     * are flags, and the atom indices follow from the second integer on.
     */
    static final int TYPE_MASK = 15;
    static final int CARTESIAN_X = 0;
    static final int CARTESIAN_Y = 1;
    static final int CARTESIAN_Z = 2;
    static final int BOND_LENGTH = 3;
    static final int BOND_ANGLE = 4;
    static final int TYPE_5 = 5;
    static final int TYPE_6 = 6;
    static final int TYPE_7 = 7;
    static final int TORSION = 8;
    static final int FROZEN = 16;
    static final int FLAG_32 = 32;

    // Dimension of the system.
    int getDimension();

    // Number of atoms in the system.
    int getAtomCount();

    // Number of coordinates.
    int getCoordinateCount();

    // Cartesian coordinates.
    double[] getCartesianCoordinates();

    // Store for internal coordinate deltas.
    double[] getDeltas();

    // Save actual coordinates as a snapshot.
    void saveSnapshot();

    // Internal coordinate definitions.
    int[][] getDefinitions();

    // Internal coordinate values.
    double[] getValues();
  }

  // Sortable is a class to supply sort with it's objects
  // and their ordering relation.
  public static interface Sortable {
    boolean lessThan(int i, int j);

    void swap(int i, int j);
  }

  public interface SortableCallback {
    void onSelect(int seqId, int selectedId);

    void onAtom(int atomId);

    void onSelectFinish(int seqId, int selectedId);

    void onCompare(int iter, int jter);

    void onSwap(int iter, int jter);

    // callback on sorted sequence element assignment.
    void onAssign(int selectedId, int newValue);

    void onMove(int iter, int jter);
  }

  // Class to implement comparators with.
  // Using the Objects ids in the sequence it can map to the data array.
  public static interface SortableGetter {
    String getKey(int id);
  }
}
