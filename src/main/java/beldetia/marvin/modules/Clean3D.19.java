package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.BitSet;

public class Clean3D extends MarvinModule implements CallbackIface {

    public static class myMoleculeConstants
    {
      /**
       * Equals BIT0 through BIT4 combined.
       */
      public static final int ALL_FLAGS = 0x1F;

      public static final int BIT0 = 0x01;
      public static final int BIT1 = 0x02;
      public static final int BIT2 = 0x04;
      public static final int BIT3 = 0x08;
      public static final int BIT4 = 0x10;
      public static final int BIT5 = 0x20;

      /**
       * Equals FLAG_128 through FLAG_2048 combined: 0x80 + 0x100 + 0x200 + 0x400 + 0x800 = 0xF80.
       */
      public static final int CONFIG_MASK  = 0x0F80;

      public static final int FLAG_128 = 0x0080;
      public static final int FLAG_256 = 0x0100;
      public static final int FLAG_512 = 0x0200;
      public static final int FLAG_1024 = 0x0400;
      public static final int FLAG_2048 = 0x0800;

      /*
       * Atom classification
       */
      public static final int ATOM_CLASS_MASK =  0x3000;
      public static final int BIT12          =  0x1000;
      public static final int BIT13          =  0x2000;
      /**
       * Both classification bits set: inter-ring chain backbone atom.
       */
      public static final int BACKBONE_ATOM_FLAG = BIT12 | BIT13;

      public static int ATOM_FLAG_1 = BIT0;
      public static int ATOM_FLAG_2 = BIT1;
      public static int ATOM_FLAG_4 = BIT2;
      public static int AROMATIC                           = BIT3;
      public static int ATOM_FLAG_16 = BIT4;
      public static int AROMATIC_FLAG                     = BIT5;
      public static int ATOM_FLAG_64 = 0x40;
      public static int ATOM_FLAG_128 = FLAG_128;

      public static int AROMATIC_RING_FLAG                 = 0x01;

      public static final int BIT1_COPY          = BIT1;
    }

    public static class FuseCommandSequence {

        public static final int NEW_PAIR_SIDE = -1;

        public myMolecule molecule = null;          /* The given molecule */

        public int[] fwdRef = null;                 /* The reference of the next command */
        public int[] atomRefs = null;               /* The step index of the command placing the atom */
        public int[] atomCount = null;              /* The number of atoms
                                                       already fused if return to position */

        public static final int ATOM_TYPE = -1;         /* First step: place the first atom pair */
        public static final int ATTACH_ATOM = -2;       /* Attach one atom to the fragment */
        public static final int JOIN_FRAGMENTS = -3;

        public int stepCount = 0;                     /* Number of steps in the sequence */
        public int[] stepKind = null;                 /* Step type ATOM_TYPE or ATTACH_ATOM */
        public int[] op1Ref = null;                   /* First operand (atom index in the molecule) */
        public int[] op2Ref = null;                   /* Second operand (atom index or previous step) */

        public int[] layerType = null;

        public int[] stepFlags = null;

        public static final int STEP_5 = 5;
        public static final int STEP_4 = 4;
        public static final int RING_CLOSE_STEP = 3;
        public static final int CHAIN_STEP = 1;

        public static final int MODE_1 = 1;
        public static final int MODE_2 = 2;


        void generateSequence(myMolecule mol, debugPrintout printout) {

            molecule = mol;

            boolean verbose = false;

            boolean debugMode = printout != null && printout.enabled;

            /* Nothing to sequence below two atoms */
            if (molecule.atomCount <= 1)
                return;

            if (debugMode) {
                printout.beginSection("Sequence generation");
                // Verbose output is only possible when debugMode is on.
                verbose = printout.enabled;
            }

            String molFileName = "seqgen.mol";

            // The molecule is appended to DEBUG/seqgen.mol. Any write failure is swallowed so
            // sequencing continues.
            if (verbose) {
                Molecule outMol = new Molecule();
                mol.molecule.clonecopy(outMol);
                outMol.clean(2, "");
                try {
                    PrintStream out = new PrintStream(new FileOutputStream("DEBUG/" + molFileName, true));
                    out.print(outMol.toFormat("mol"));
                    out.close();
                } catch (Exception e) {
                }
            }

            if (verbose)
                printAtomSets(printout, molFileName, "seqgen", "Given molecule", null, null, 1, "Show given molecule");

            // The first step places two atoms and every later step attaches one. For example, 6
            // atoms give 5 steps.
            stepCount = molecule.atomCount - 1;

            stepKind = new int[stepCount];
            op1Ref = new int[stepCount];
            op2Ref = new int[stepCount];

            layerType = new int[stepCount];

            stepFlags = new int[stepCount];

            /* [i] Reference of the next step */
            fwdRef = new int[stepCount];

            /* [i] Number of atoms placed if returned to position i */
            atomCount = new int[stepCount];

            int[] atomClass = new int[molecule.atomCount];
            int[] atomSub = new int[molecule.atomCount];
            int[] layerNo = new int[molecule.atomCount];
            int layerCount = 0;

            boolean hasRings = false;

            int i = 0;

            int tmpStep = 0;
            // These arrays are indexed by placement position, except atomToStep, which is indexed
            // by atom; -1 means not yet placed.
            int[] atomToStep = new int[molecule.atomCount];
            int[] stepToAtom = new int[molecule.atomCount];
            int[] stepType = new int[molecule.atomCount];
            for (i = 0; i < molecule.atomCount; i++) {
                atomToStep[i] = -1;
                stepToAtom[i] = -1;
            }


            if (verbose)
                printout.printCentered("Atom classification");

            // A molecule with rings starts at the best-scoring ring atom, and an acyclic one
            // starts at activeIndex.
            if (molecule.rings.length > 0)
                hasRings = true;

            // Atoms with neither bit 12 nor bit 13 set keep class 0.
            for (int j = 0; j < molecule.atomCount; j++) {

                /**
                 * Sequencing atom classification:
                 * 1 - chain atom
                 * 2 - ring atom
                 * 3 - inter-ring chain backbone atom
                 */

                switch (molecule.atomFlags[j] & myMoleculeConstants.ATOM_CLASS_MASK) {
                    case myMoleculeConstants.BACKBONE_ATOM_FLAG:
                        atomClass[j] = 3;
                        break;
                    case myMoleculeConstants.BIT12:
                        atomClass[j] = 1;
                        break;

                    case myMoleculeConstants.BIT13:
                        atomClass[j] = 2;
                        break;


                }

                // A chain atom gets a subclass only when every neighbour has bit 4 set and none
                // has bit 5 set. Hydrogen then gets 2, and an atom with exactly one non-hydrogen
                // neighbour gets 1. All others stay 0.
                if (atomClass[j] == 1) {

                    int nter = 0;
                    boolean psp2ter = false;
                    for (int l = 0; l < molecule.neighbors[j].length; l++) {
                        int l1 = molecule.neighbors[j][l];
                        if ((molecule.atomFlags[l1] & myMoleculeConstants.BIT5) != 0) {
                            psp2ter = true;
                        }
                        if ((molecule.atomFlags[l1] & myMoleculeConstants.BIT4) == 0) {
                            psp2ter = true;
                        }
                        if (molecule.atomicNumbers[l1] != 1) {
                            nter++;
                        }
                    }
                    if (psp2ter == false) {
                        if (molecule.atomicNumbers[j] == 1) {
                            atomSub[j] = 2;
                        } else if (nter == 1) {
                            atomSub[j] = 1;
                        }
                    }

                }


            }

            if (verbose) {
                String[] as = new String[1];
                for (i = 1; i <= 5; i++) {
                    as[0] = null;
                    for (int j = 0; j < molecule.atomCount; j++)
                        if (i <= 3 && atomClass[j] == i || i > 3 && atomClass[j] == 1 && atomSub[j] == i - 3) {
                            if (as[0] == null)
                                as[0] = "" + j;
                            else
                                as[0] = as[0] + "," + j;
                        }


                    String key = "";
                    String label = "";
                    switch (i) {
                        case 1:
                            key = "chains";
                            label = "chain atoms";
                            break;
                        case 2:
                            key = "rings";
                            label = "ring atoms";
                            break;
                        case 3:
                            key = "ircbb";
                            label = "inter-ring chain backbones";
                            break;
                        case 4:
                            key = "chains4";
                            label = "Chain end atom with no-P SP3 n";
                            break;
                        case 5:
                            key = "chains5";
                            label = "H atom with no-P SP3 n";
                            break;
                    }

                    int noDotSign = 1;
                    printAtomSets(printout, molFileName, key, null, null, as, noDotSign, label);
                }
                if (molecule.activeIndex != -1) {
                    String[] as0 = new String[1];
                    as0[0] = "" + molecule.activeIndex;
                    int noDotSign = 1;
                    printAtomSets(printout, molFileName, "chct", null, null, as0, noDotSign,
                            "chain center candidate");
                }

            }


            if (hasRings) {

                /* Ring handling */

                if (verbose)
                    printout.printCentered("Ring handling: ring placement center");

                if (verbose)
                    printout.println("Find ring placement centrum...");


                int spc = -1; /* Selected placement center */
                int sbscore = -1;
                int sbnl6b, sbnl7t;
                int sbnl7b;
                int sbnl8t;
                int sbscore2 = -1;
                int[] scorepp;

                scorepp = new int[molecule.atomCount];

                // Only ring-class atoms are scored. The terms are weighted by powers of ten, so a
                // higher term outranks any lower one while the lower counts stay below ten.
                // Example: 2 flagged ring neighbours, 3 ring neighbours, flag 8 set on the atom,
                // altValues 1 and 3 neighbours give -1 + 2 + 30 + 100 + 1000 = 1131.
                for (i = 0; i < molecule.atomCount; i++) {
                    scorepp[i] = -1;
                    if (atomClass[i] == 2) {
                        int ringNeighbors = 0;
                        int nl6b;
                        int nl7b;

                        boolean f6b = molecule.isFlag8Set(i);
                        boolean f7b = false;
                        int numOfL7b = 0;
                        for (int j = 0; j < molecule.neighbors[i].length; j++) {
                            if (atomClass[molecule.neighbors[i][j]] == 2) {
                                ringNeighbors++;
                                f7b = molecule.isFlag8Set(molecule.neighbors[i][j]);
                                if (f7b)
                                    numOfL7b++;
                            }
                        }

                        int lev = 1; // 0x01;

                        nl6b = numOfL7b;
                        scorepp[i] += nl6b * lev;
                        lev *= 10; // 10
                        nl7b = ringNeighbors;
                        scorepp[i] += nl7b * lev;
                        lev *= 10; // 100

                        if (f6b) scorepp[i] += lev;
                        lev *= 10; // 1000
                        scorepp[i] += molecule.altValues[i] * lev;

                        lev *= 10; // 10000

                        if (molecule.neighbors[i].length > 4)
                            scorepp[i] += lev;

                        if (verbose)
                            printout.println("Atomic params for " +
                                    i + ": " + molecule.neighbors[i].length + " " + ringNeighbors +
                                    " " + numOfL7b + " " + f6b);


                        // The comparison is strict, so ties keep the lowest-indexed atom.
                        if (scorepp[i] > sbscore2) {

                            spc = i;

                            sbnl7t = ringNeighbors;
                            sbnl6b = molecule.altValues[i];
                            sbnl7b = numOfL7b;
                            sbscore2 = scorepp[i];

                        }
                    }
                }

                // The chosen start atom is placement position 0 and forms layer 1.
                layerCount++;
                stepToAtom[tmpStep] = spc;
                atomToStep[stepToAtom[tmpStep]] = tmpStep;
                layerNo[stepToAtom[tmpStep]] = layerCount;

                if (verbose)
                    printout.println("<B>Step:</B> " + tmpStep + " <B>Atom:</B> " + stepToAtom[tmpStep]);

                tmpStep++;

                if (verbose)
                    printAtomSets(printout, molFileName, "ringcentrum", null, null, new String[]{"" + spc}, 1, "Ring place centrum");
            } else {


                /* Chain handling */

                if (verbose)
                    printout.printCentered("Chain init");

                if (verbose)
                    printout.println("Place chain center candidate");

                layerCount++;
                stepToAtom[tmpStep] = molecule.activeIndex;
                atomToStep[stepToAtom[tmpStep]] = tmpStep;
                layerNo[stepToAtom[tmpStep]] = layerCount;
                if (verbose)
                    printout.println("<B>Step:</B> " + tmpStep + " <B>Atom:</B> " + stepToAtom[tmpStep]);
                tmpStep++;
            }

            if (verbose)
                printout.printCentered("Place atom layers");

            int ringToBuild = -1;


            boolean task = true;

            // Each pass tags every unplaced atom that has a placed neighbour, then places one
            // layer of them. The loop ends on the first pass where no such atom exists.
            while (task) {

                task = false;

                int[] nc = new int[molecule.atomCount];
                int sm = 0;

                if (verbose)
                    printout.printCentered("Next layer");

                // With no current ring, pick a partly placed ring with the fewest unplaced atoms;
                // on ties the first ring wins. A ring with no placed atoms, or with none unplaced,
                // is never chosen.
                if (ringToBuild == -1) {
                    int bri = -1;
                    int bsr = -1;
                    int bns = -1;

                    for (int ri = 0; ri < molecule.rings.length; ri++) {
                        int ns = 0;
                        int ps = 0;
                        for (int k = 0; k < molecule.rings[ri].length; k++) {
                            if (atomToStep[molecule.rings[ri][k]] == -1)
                                ns++;
                            else
                                ps++;
                        }
                        int rs = ns + ps;
                        if (bri == -1 && ns > 0 && ps > 0 || (bri != -1 && ns > 0 && ps > 0 && ns < bns)) {
                            bri = ri;
                            bns = ns;
                            bsr = rs;
                        }
                    }
                    ringToBuild = bri;

                    if (verbose) printout.println("RingToBuild test. RingToBuild = " + ringToBuild +
                                " sr=" + bri + " srns=" + bns);

                } else {
                    // Keep the current ring unless another partly placed ring has fewer unplaced
                    // atoms.
                    int ns = 0;
                    int ris = 0;
                    for (int l = 0; l < molecule.rings[ringToBuild].length; l++)
                        if (atomToStep[molecule.rings[ringToBuild][l]] == -1)
                            ris++;
                    int ar = 0;
                    ar = molecule.rings[ringToBuild].length;
                    for (int ri = 0; ri < molecule.rings.length; ri++) {
                        ns = 0;
                        int nd = 0;
                        for (int l = 0; l < molecule.rings[ri].length; l++)
                            if (atomToStep[molecule.rings[ri][l]] == -1)
                                ns++;
                            else
                                nd++;
                        if (ns < ris && ns > 0 && nd > 0) {
                            ris = ns;
                            ringToBuild = ri;
                            if (verbose)
                                printout.println("Found a better ringToBuld (" + ringToBuild + "), ns: " + ns);

                        }
                    }
                }

                if (verbose) {
                    printout.openTable();
                    printout.openRow();
                    printout.printBoldColSpanCell(5, "Neighbor scan");
                    printout.openRow();
                    printout.printBoldCenteredCell("#");

                    printout.printBoldCenteredCell("rb");
                    printout.printBoldCenteredCell("nrb");
                    printout.printBoldCenteredCell("l6b");
                    printout.printBoldCenteredCell("l7b");
                    printout.printBoldCenteredCell("l8b");
                    printout.printBoldCenteredCell("Flag");
                    printout.printBoldCenteredCell("RingToBuild");

                    printout.printBoldCenteredCell("HAS PSPEC 2L neigh.");

                }

                BitSet nidx = null, ligandRepr = null;

                // Codes follow the layer legend printed below: 1 undefined, 2 chain, 3 irbb, 4
                // rscenter, 5 rc, 6 rspan, 7 rtbuildspan, 8 SP2rtbspan, 9 parity ligand, 10
                // higher-order parity ligand. Only unplaced atoms are coded.
                for (int j = 0; j < molecule.atomCount; j++) {


                    if (atomToStep[j] == -1) {

                        int nrb = 0;
                        int rb = 0;
                        int ns = 0;
                        int al5b = 0;
                        int pl = 0;

                        boolean hasLigand = false;
                        boolean collectSet = false;


                        String s = "";

                        for (int k = 0; k < molecule.neighbors[j].length; k++) {

                            int a1 = molecule.neighbors[j][k];

                            s += "nno=" + k + " (a1:" + a1 + ") ";
                            if (atomToStep[a1] != -1) {
                                s += "bno=" + molecule.neighborBonds[j][k];
                                int bflag = molecule.bondFlags[molecule.neighborBonds[j][k]];
                                s += "p, bf= " + bflag + " ";
                                // Bonds to placed atoms are split by bit 5 of the bond flags into
                                // rb (set) and nrb (clear).
                                if ((bflag & myMoleculeConstants.AROMATIC_FLAG) != 0)
                                    rb++;
                                else
                                    nrb++;



                                // A placed neighbour with flag 32 that already has two or more
                                // placed neighbours makes this atom a parity ligand.
                                if (molecule.isFlag32Set(a1)) {
                                    int alig = 0;
                                    for (int k1 = 0; k1 < molecule.neighbors[a1].length; k1++) {
                                        if (atomToStep[molecule.neighbors[a1][k1]] != -1)
                                            alig++;
                                    }
                                    if (alig >= 2) {
                                        hasLigand = true;
                                    }
                                }

                                // A placed neighbour with five or more neighbours, or with atomic
                                // number above 10, is recorded as a centre in ligandRepr, and this
                                // atom is recorded in nidx. Both sets are fresh on each pass and
                                // are created only when first needed.
                                if (molecule.neighbors[a1].length >= 5 || molecule.atomicNumbers[a1] > 10) {
                                    collectSet = true;
                                    if (ligandRepr == null) {
                                        ligandRepr = new BitSet(molecule.atomCount);
                                        nidx = new BitSet(molecule.atomCount);
                                    }
                                    ligandRepr.set(a1);

                                }

                            } else {
                                // Unplaced neighbours only carry a code if they have a lower
                                // index, because nc is filled in ascending atom order during this
                                // pass. The ns, al5b and pl counts therefore see earlier atoms
                                // only.
                                if (nc[a1] == 6)
                                    ns++;
                                else if (nc[a1] == 7)
                                    al5b++;
                                else if (nc[a1] == 8)
                                    pl++;

                            }

                        }

                        // Only atoms touching the placed part get a code. Setting task here forces
                        // another pass.
                        if (rb > 0 || nrb > 0) {

                            nc[j] = 1;
                            task = true;

                            if (rb == 0 && nrb == 1 && atomClass[j] == 1)
                                nc[j] = 2;
                            else if (rb == 0 && nrb == 1 && atomClass[j] == 3)
                                nc[j] = 3;
                            else if (rb == 0 && nrb == 1 && atomClass[j] == 2)
                                nc[j] = 4;
                            else if (rb > 1 && nrb == 0 && atomClass[j] == 2)
                                nc[j] = 5;
                            else if (rb == 1 && nrb == 0 && atomClass[j] == 2) {

                                boolean fr = false;
                                if (ringToBuild != -1)
                                    for (int k = 0; k < molecule.atomRings[j].length; k++)
                                        if (molecule.atomRings[j][k] == ringToBuild) {
                                            fr = true;
                                            break; // k
                                        }


                                // Code 7 is given to an atom in ringToBuild when no lower-indexed
                                // unplaced neighbour already holds code 7.
                                boolean fl7b = fr && al5b == 0;
                                if (fl7b)
                                    nc[j] = 7;

                                if (fr && pl == 0) {
                                    /*calculate 8b flag here*/
                                    boolean fr1 = false;
                                    // If this atom has flag 8, any ring-class neighbour with flag
                                    // 8 qualifies, whether placed or not. Otherwise only placed
                                    // neighbours with flag 8 count.
                                    if (molecule.isFlag8Set(j)) {
                                        for (int k = 0; k < molecule.neighbors[j].length; k++) {
                                            int nk = molecule.neighbors[j][k];
                                            if (atomClass[nk] == 2)
                                                if (molecule.isFlag8Set(nk))
                                                    fr1 = true;
                                        }
                                    } else {
                                        for (int k = 0; k < molecule.neighbors[j].length; k++) {
                                            int nk = molecule.neighbors[j][k];
                                            if (atomToStep[nk] != -1)
                                                if (molecule.isFlag8Set(nk))
                                                    fr1 = true;
                                        }
                                    }
                                    if (fr1) {
                                        nc[j] = 8;
                                    }
                                }

                                // Code 6 is the fallback for a ring atom bonded to one placed
                                // atom; it is given only when no lower-indexed neighbour already
                                // holds code 6.
                                if (nc[j] != 7 && nc[j] != 8 && ns == 0)
                                    nc[j] = 6;
                            }
                            // Parity ligand overrides every code except ring closure 5.
                            if (hasLigand && nc[j] != 5)
                                nc[j] = 9;

                            // Code 10 overrides every other code, and the atom is added to the
                            // candidate set.
                            if (collectSet) {
                                nc[j] = 10;
                                nidx.set(j);
                            }

                            // sm tracks the largest layer code, but once a 5 is seen it stays 5.
                            // Codes 7, 5, 9 in atom order give 5, and codes 9, 5 also end at 5.
                            if (nc[j] > sm && sm != 5 || nc[j] == 5)
                                sm = nc[j];
                            // Only a warning is printed; sequencing continues.
                            if (nc[j] == 1 && rb + ns <= 1) {
                                System.err.println("WARNING: Consistency error in generateLayeredSimpleSequence()");
                            }
                        }

                        if (verbose) {
                            printout.openRow();
                            printout.printBoldCenteredCell("" + j);
                            printout.printCell("" + rb);
                            printout.printCell("" + nrb);
                            printout.printCell("" + ns);

                            printout.printCell("" + al5b);
                            printout.printCell("" + pl);
                            printout.printCell("" + nc[j]);
                            printout.printCell("" + ringToBuild);
                            printout.printCell(s);

                            printout.printCell("" + hasLigand);
                        }
                    }
                }
                if (verbose)
                    printout.closeTable();



                if (sm == 1)
                    System.err.println("WARNING: Consistency error in generateLayeredSimpleSequence()");

                // For ring closure only one code-5 atom lying in ringToBuild is kept: the
                // highest-indexed one. If none lies in that ring, every code-5 atom stays tagged.
                if (sm == 5 && ringToBuild != -1) {
                    int sa = -1;
                    for (i = 0; i < molecule.atomCount; i++) {
                        if (nc[i] == 5) {
                            for (int l = 0; l < molecule.atomRings[i].length; l++)
                                if (molecule.atomRings[i][l] == ringToBuild) {
                                    sa = i;
                                    break;
                                }
                        }
                    }
                    // Every other tagged atom is cleared so only the closing atom is placed.
                    if (sa != -1)
                        for (i = 0; i < molecule.atomCount; i++) {
                            if (i != sa)
                                nc[i] = 0;
                        }
                }

                // Only chain atoms with the smallest atomSub are placed in this layer. With
                // subclasses 0, 1 and 2 present, only those with 0 go now, and the others wait for
                // later layers.
                if (sm == 2) {
                    int mlvl = 10;
                    for (i = 0; i < nc.length; i++) {
                        if (nc[i] == 2) {
                            if (atomSub[i] < mlvl)
                                mlvl = atomSub[i];
                        }
                    }
                    for (i = 0; i < nc.length; i++) {
                        if (nc[i] == 2) {
                            if (atomSub[i] > mlvl)
                                nc[i] = 0;
                        }

                    }
                }


                boolean breakAfterAnyPlacement = false;
                // These layer types place a single atom per pass, so each new atom updates the
                // neighbour scan before the next one is chosen.
                if (sm == 1 || sm == 4 || sm == 9 || sm == 5) {
                    breakAfterAnyPlacement = true;
                }


                // ringToBuild is carried to the next pass only after a span layer (7 or 8) inside
                // that ring; otherwise the next pass chooses a ring again.
                if (sm != 7 && sm != 8) {
                    if (ringToBuild != -1) {
                        ringToBuild = -1;
                        if (verbose)
                            printout.println("<B>Disable ringToBuild</B>");

                    }
                }


                if (verbose) {
                    printout.println("Max flag: " + sm);
                    printout.println("OnlyOne: " + breakAfterAnyPlacement);
                    printout.println("Layerflags: (" +
                            "1: undefined/" +
                            "2: chain/" +
                            "3:irbb/" +
                            "4:rscenter/" +
                            "5:rc/" +
                            "6:rspan/" +
                            "7:rtbuildspan/" +
                            "8:SP2rtbspan/" +
                            "9:parity ligand/" +
                            "10:higher oredr parity ligand)");
                    printout.printIntVector(nc);
                }


                if (task) {

                    if (verbose)
                        printout.println("Place atoms");

                    layerCount++;


                    if (sm == 10) {
                        if (verbose) printout.printBold("HOP ligand sequencing");
                        int[] x = collectSets(ligandRepr);
                        int[] y = collectSets(nidx);


                        BitSet bs = new BitSet(molecule.atomCount);
                        for (i = 0; i < x.length; i++) {
                            int ii = x[i];
                            for (int k1 = 0; k1 < molecule.neighbors[ii].length; k1++) {
                                if (atomToStep[molecule.neighbors[ii][k1]] != -1) {
                                    bs.set(molecule.neighbors[ii][k1]);
                                }
                            }
                        }
                        int[] xx = collectSets(bs);

                        if (verbose) {
                            printout.println("HOP centers");
                            printout.printIntVector(x);
                            printout.println("HOP layer");
                            printout.printIntVector(y);

                            printout.println("placed HOP ligands");
                            printout.printIntVector(xx);
                        }

                        /**
                         * calculate opposites
                         */
                        int[][] op = new int[y.length][];
                        for (i = 0; i < y.length; i++) {
                            BitSet bb = new BitSet(molecule.atomCount);
                            int ai = y[i];


                            // An opposite of candidate ai is any other neighbour of a bonded
                            // centre whose weight shares a low-byte bit with the weight of the
                            // centre–ai bond.
                            for (int j = 0; j < x.length; j++) {
                                int bai = x[j];
                                if (molecule.bondIndex[ai][bai] == -1)
                                    continue;
                                int bwo = molecule.getWeight(bai, ai);


                                for (int k = 0; k < molecule.neighbors[bai].length; k++) {
                                    int lj = molecule.neighbors[bai][k];
                                    if (lj == ai) continue;
                                    int bwi = molecule.getWeight(bai, lj);
                                    if ((bwi & bwo &
                                            molecule.getLowByteMask()) != 0) {
                                        bb.set(lj);
                                    }

                                }
                            }
                            op[i] = collectSets(bb);
                        }

                        if (verbose) {
                            printout.println("Opposites list");
                            printout.openTable();
                            printout.openRow();
                            printout.printBoldCenteredCell("#");
                            printout.printBoldCenteredCell("layer a.");
                            printout.printBoldCenteredCell("Opposites");
                            for (i = 0; i < op.length; i++) {
                                printout.openRow();
                                printout.printBoldCenteredCell("" + i);
                                printout.printCenteredCell("" + y[i]);
                                String s = "";
                                for (int j = 0; j < op[i].length; j++)
                                    s = s + op[i][j] + " ";
                                printout.printCell(s);

                            }
                            printout.closeTable();
                        }

                        // Greedy order: each round places the unplaced candidate with the fewest
                        // already placed opposites. Ties go to the earliest in y. Every candidate
                        // in y is placed in this layer.
                        BitSet existing = new BitSet(y.length);
                        for (i = 0; i < y.length; i++) {
                            int mv = -1;
                            int mo = molecule.atomCount + 1;
                            for (int j = 0; j < y.length; j++) {
                                if (atomToStep[y[j]] == -1) {

                                    /* count the already placed opposites */
                                    int ni1 = 0;
                                    for (int k1 = 0; k1 < op[j].length; k1++)
                                        if (atomToStep[op[j][k1]] != -1)
                                            ni1++;


                                    if (mv == -1 || ni1 < mo) {
                                        mv = y[j];
                                        mo = ni1;
                                    }
                                }
                            }
                            // If no unplaced candidate is left, the method returns with the step
                            // arrays only partly filled.
                            if (mv == -1) {
                                System.err.println("Consistency error in sequencing. ");
                                return;
                            }

                            stepType[tmpStep] = sm;
                            stepToAtom[tmpStep] = mv;
                            atomToStep[stepToAtom[tmpStep]] = tmpStep;

                            layerNo[stepToAtom[tmpStep]] = layerCount;


                            // tmpStep counts placement positions, which run one ahead of build
                            // steps, so tmpStep - 1 is the build step that will attach this atom.
                            // MODE_1 marks every step of a higher-order ligand group and MODE_2
                            // marks its last one. tmpStep is at least 1 here because the start
                            // atom is always placed before any layer.
                            stepFlags[tmpStep - 1] |= MODE_1;

                            if (i == y.length - 1)
                                stepFlags[tmpStep - 1] |= MODE_2;

                            if (verbose)
                                printout.println("<B>Step:</B> " + tmpStep + " <B>Atom:</B> " + stepToAtom[tmpStep]);
                            tmpStep++;
                        }

                    } else {

                        // Atoms with the winning code are placed in ascending index order; only
                        // the first is placed when a single placement is required.
                        for (int i2 = 0; i2 < molecule.atomCount; i2++) {

                            if (nc[i2] == sm) {

                                stepType[tmpStep] = sm;
                                stepToAtom[tmpStep] = i2;
                                atomToStep[stepToAtom[tmpStep]] = tmpStep;

                                layerNo[stepToAtom[tmpStep]] = layerCount;
                                if (verbose)
                                    printout.println("<B>Step:</B> " + tmpStep + " <B>Atom:</B> " + stepToAtom[tmpStep]);
                                tmpStep++;
                                if (breakAfterAnyPlacement) {
                                    if (verbose)
                                        printout.println("One atom placed, exiting.");
                                    break;
                                } // if only one atom placed
                            }
                        }
                    }


                    if (verbose) {
                        String[] as = new String[2];
                        as[0] = as[1] = null;
                        for (i = 0; i < molecule.atomCount; i++) {
                            if (layerNo[i] == layerCount) {
                                if (as[0] == null)
                                    as[0] = "" + i;
                                else
                                    as[0] = as[0] + "," + i;
                            }
                            if (atomToStep[i] != -1) {
                                if (as[1] == null)
                                    as[1] = "" + i;
                                else
                                    as[1] = as[1] + "," + i;
                            }
                        }
                        printAtomSets(printout, molFileName, "atomlayer" + layerCount, null, null, as, 2,
                                "show layer " + layerCount);
                    }


                }
            }

            if (verbose) {
                printout.printRule();
                printout.printCentered("Placement sequence done.");
                printout.openTable();
                printout.openRow();
                printout.printBoldColSpanCell(molecule.atomCount + 1, "States");
                printout.openRow();
                printout.printBoldCenteredCell("Number:");

                for (i = 0; i < molecule.atomCount; i++)
                    printout.printCell("" + i);

                // flag
                printout.openRow();
                printout.printBoldCenteredCell("Atomflag:");

                for (i = 0; i < molecule.atomCount; i++)
                    printout.printCell("" + atomClass[i]);

                printout.openRow();
                printout.printBoldCenteredCell("Layerno:");

                for (i = 0; i < molecule.atomCount; i++)
                    printout.printCell("" + layerNo[i]);


                printout.openRow();
                printout.printBoldCenteredCell("AtomToStep:");

                for (i = 0; i < molecule.atomCount; i++)
                    printout.printCell("" + atomToStep[i]);

                printout.openRow();
                printout.printBoldCenteredCell("StepToAtom:");

                for (i = 0; i < molecule.atomCount; i++)
                    printout.printCell("" + stepToAtom[i]);

                printout.closeTable();
            }

            if (verbose) {
                String[] as1 = new String[layerCount];
                for (i = 0; i < layerCount; i++) {
                    as1[i] = null;
                    for (int j = 0; j < molecule.atomCount; j++)
                        if (layerNo[j] <= i + 1) {
                            if (as1[i] == null)
                                as1[i] = "" + j;
                            else
                                as1[i] = as1[i] + "," + j;
                        }
                }
                printAtomSets(printout, molFileName, "finallayers", null, null, as1, layerCount, "show final layers ");
            }

            if (verbose)
                printout.println("Build sequence");

            int fwdPos = 0;

            atomRefs = new int[molecule.atomCount];
            for (i = 0; i < stepCount; i++) {

                atomCount[i] = 0;
                fwdRef[i] = -1;

                atomRefs[i] = 0;

            }

            // At least two atoms exist here because of the early return above.
            int fat = stepToAtom[0];
            int sat = stepToAtom[1];

            // The opening step places the first atom pair, so it starts with two atoms.
            stepKind[fwdPos] = ATOM_TYPE;
            op1Ref[fwdPos] = fat;
            atomRefs[fat] = fwdPos;
            op2Ref[fwdPos] = sat;
            atomRefs[sat] = fwdPos;
            atomCount[fwdPos] = 2;
            fwdPos++;

            /** BUILD SEQUENCE */
            for (; fwdPos < stepCount; fwdPos++) {

                // Step 0 consumed the first two placed atoms, so build step k attaches the atom
                // placed at position k+1. For four atoms: step 0 places positions 0 and 1, step 1
                // places position 2, and step 2 places position 3.
                int at = stepToAtom[fwdPos + 1];

                // MODE_1 has the same value as CHAIN_STEP, so codes not listed below default to a
                // chain step.
                layerType[fwdPos] = MODE_1;
                switch (stepType[fwdPos + 1]) {
                    case 2: /* chain atom */
                        layerType[fwdPos] = MODE_1;
                        break;
                    case 3:
                        layerType[fwdPos] = STEP_4;
                        break;
                    case 4:
                        layerType[fwdPos] = STEP_5;
                        break;
                    case 5:
                        layerType[fwdPos] = RING_CLOSE_STEP;
                        break;
                    case 6:
                    case 7:
                    case 8:
                        layerType[fwdPos] = MODE_2;
                        break;
                    case 9: /* parity ligand */
                    case 10:/* higher order parity ligand */

                        switch (atomClass[at]) {
                            case 2:
                                layerType[fwdPos] = MODE_2;
                                break;
                            case 3:
                                layerType[fwdPos] = STEP_4;
                                break;
                        }

                        // A ligand step takes the previous step's layer type unless it is STEP_4
                        // after a CHAIN_STEP, or MODE_2 after a CHAIN_STEP or STEP_4. A class-1
                        // ligand keeps the default value 1, so it always inherits. The zero check
                        // skips inheritance from step 0, whose layer type is never set.
                        int pcode = layerType[fwdPos - 1];
                        int ncode = layerType[fwdPos];
                        if (pcode != 0) {
                            if (ncode == CHAIN_STEP ||
                                    (ncode == STEP_4 && pcode != CHAIN_STEP) ||
                                    (ncode == MODE_2 && pcode != CHAIN_STEP && pcode != STEP_4)) {
                                layerType[fwdPos] = pcode;
                            }
                        }
                        break;
                }

                stepKind[fwdPos] = ATTACH_ATOM;
                op1Ref[fwdPos] = at;
                atomRefs[at] = fwdPos;
                // op2Ref holds the previous step index, not an atom index. fwdRef links each step
                // to its successor, and atomCount is cumulative: step k holds k + 2 atoms, so
                // atomCount[3] is 5.
                op2Ref[fwdPos] = fwdPos - 1;
                fwdRef[fwdPos - 1] = fwdPos;
                atomCount[fwdPos] = 1 + atomCount[fwdPos - 1];

            }

            if (debugMode)
                printout.endSection();
        }
    }
}
