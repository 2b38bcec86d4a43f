package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CGraph;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;

/**
 * Marvin module whose fields hold the 3D clean settings. The defaults below are changed by
 * processOldOptionString, and the static helpers lay fragments out in 3D.
 */
public class Clean3D extends MarvinModule implements CallbackIface {
    boolean DOOPTIMIZE = true;
    boolean SKIPFINALOPT = false;
    boolean KILLOVERDIM = false;
    boolean DOPARTIALOPT = true;
    boolean DOREARRANGE = true;
    int PSEQGENSTRAT = 1;
    boolean preoptAnytime = true;
    int OPT_TO_USE = 48;
    boolean NEWREFINE = false;
    boolean performanceLog = false;
    boolean debugInitiated = false;
    boolean DreidingAfterClean = false;
    boolean JustDreiding = false;
    /**
     * Static, so it applies to every instance.
     */
    public static boolean disableDevelFeatures = false;
    debugPrintout debug = new debugPrintout();
    boolean OPT_DREIDING = false;
    boolean OPT_DREIDING_MINKOWSKI = false;
    boolean DOCLEANFORNON3D = false;
    boolean MERGETOBUILDMOL = false;

    /**
     * Applies single-character flags in order, so a later flag overrides an earlier one: "rM" ends
     * with rearrangement on, while "Mr" ends with it off. Unknown characters are reported and
     * skipped without stopping the parse.
     */
    void processOldOptionString(String options) {
        for (int i = 0; i < options.length(); ++i) {
            switch (options.charAt(i)) {
                // Digits are accepted and ignored.
                case '0': 
                case '1': {
                    break;
                }
                // Prints help and keeps parsing the rest of the string.
                case 'h': 
                case '?': {
                    System.err.println("Clean3D options:");
                    System.err.println("  B  Merge build sequence to build.mol");
                    System.err.println("  j  do not skip 3D clean for non-3D molecules.");
                    System.err.println("  R  Use new refinement");
                    System.err.println("  S  Skip final optimization");
                    System.err.println("  P  Performance log. Echo to stderr the param string, molecule (SMILES) and times");
                    System.err.println("  M  Placement with no partial opt, Jacobi, Dreiding");
                    System.err.println("  L  Optimize with Dreiding after all.");
                    System.err.println("  J  Calculate JUST Dreiding energy with NO clean.");
                    System.err.println("  E  Calculate Dreiding energy after clean.");
                    System.err.println("  c  Clip dimensions higher than 3 at Jacobi based rearrangement");
                    System.err.println("  n  Do NOT optimize the rearranged system");
                    System.err.println("  N  Use the new default optimization algorithm");
                    System.err.println("  p  Skip partial optimization steps");
                    System.err.println("  r  Turn off system rearrangement");
                    System.err.println("  s  SKIP Advanced placement sequence generation strategy");
                    System.err.println("  l  Preopotimization only after a layer placed");
                    System.err.println("  OD Do 3D clean for non-3D molecules then optimize with Dreiding.");
                    if (disableDevelFeatures) {
                        System.err.println("The following options are disabled:");
                    }
                    System.err.println("  b  do backchecks");
                    System.err.println("  d  Make HTML debug printouts (1 level)");
                    System.err.println("  D  Make HTML debug printouts (all level)");
                    System.err.println("  e  Make HTML debug printout, echo messages to STDERR");
                    break;
                }
                case 'c': {
                    this.KILLOVERDIM = true;
                    this.debug.println("[c] Dimensions over first 3 real will clipped");
                    break;
                }
                case 'S': {
                    this.debug.println("[S] Skip final optimization");
                    this.SKIPFINALOPT = true;
                    break;
                }
                case 'd': {
                    // With disableDevelFeatures set, the debug flags d, D, b and e do nothing.
                    if (disableDevelFeatures) {
                        break;
                    }
                    this.debug.setDebugLevel(1);
                    this.debug.openHtml();
                    this.debug.println("[d] Debug printouts switched on. Parameter string: " + options);
                    this.debugInitiated = true;
                    break;
                }
                case 'D': {
                    if (disableDevelFeatures) {
                        break;
                    }
                    this.debug.setDebugLevel(999);
                    // debugInitiated stops D, b and e from opening the HTML output a second time.
                    if (!this.debugInitiated) {
                        this.debug.openHtml();
                        this.debugInitiated = true;
                    }
                    this.debug.println("[D] Full debug printouts");
                    break;
                }
                case 'b': {
                    if (disableDevelFeatures) {
                        break;
                    }
                    if (!this.debugInitiated) {
                        this.debug.openHtml();
                        this.debugInitiated = true;
                        // b and e only set level 1 when they are the first to open the output, so
                        // an earlier D keeps level 999.
                        this.debug.setDebugLevel(1);
                    }
                    this.debug.println("[b] Back check switched on");
                    this.debug.setVerbosity(1);
                    break;
                }
                case 'e': {
                    if (disableDevelFeatures) {
                        break;
                    }
                    this.debug.setPrintToStderr(true);
                    if (!this.debugInitiated) {
                        this.debug.openHtml();
                        this.debugInitiated = true;
                        this.debug.setDebugLevel(1);
                    }
                    this.debug.println("[e] Debug printouts will echoed to System.err");
                    break;
                }
                case 'l': {
                    this.preoptAnytime = false;
                    this.debug.println("[l] Preoptimiziation only after a layer placed");
                    break;
                }
                case 'N': {
                    this.OPT_TO_USE = 1;
                    this.debug.println("[N] Will use new optimization defaults");
                    break;
                }
                case 's': {
                    this.PSEQGENSTRAT = 0;
                    this.debug.println("[s] SKIP Advanced placement sequence generation strategy");
                    break;
                }
                case 'n': {
                    this.DOOPTIMIZE = false;
                    this.debug.println("[n] Will NOT optimize the minkovski coordinate set");
                    break;
                }
                case 'p': {
                    this.DOPARTIALOPT = false;
                    this.debug.println("[p] NOT Do partial optimization");
                    break;
                }
                case 'r': {
                    this.DOREARRANGE = false;
                    this.debug.println("[r] Turn off rearrangement");
                    break;
                }
                case 'R': {
                    this.debug.println("[R] Use new refinement");
                    this.NEWREFINE = true;
                    break;
                }
                case 'P': {
                    this.debug.println("[P] Performance log. Echo to stderr all the processed fragments and times");
                    this.performanceLog = true;
                    // The full option string is echoed once for every 'P'.
                    System.err.println(options);
                    break;
                }
                case 'L': {
                    this.OPT_DREIDING = true;
                    this.debug.println("[L] Optimize with dreiding");
                    break;
                }
                case 'E': {
                    this.DreidingAfterClean = true;
                    this.debug.println("[E] Calculate Dreiding after clean");
                    break;
                }
                case 'J': {
                    this.JustDreiding = true;
                    this.debug.println("[J] Calculate Dreiding with no clean");
                    break;
                }
                case 'M': {
                    this.preoptAnytime = false;
                    this.DOOPTIMIZE = false;
                    this.DOPARTIALOPT = false;
                    this.DOREARRANGE = true;
                    this.OPT_DREIDING_MINKOWSKI = true;
                    this.debug.println("[M] Placement with no partial opt, Jacobi, Dreiding");
                    break;
                }
                case 'j': {
                    this.debug.println("[j] Do not skip 3D clean only for non-3D molecules.");
                    this.DOCLEANFORNON3D = true;
                    break;
                }
                case 'B': {
                    this.debug.println("[B] Merge build sequence to build.mol");
                    this.MERGETOBUILDMOL = true;
                    break;
                }
                case 'O': 
                case 'o': {
                    // Also consumes the following character. Only "OD" or "oD" has an effect; any
                    // other pair is dropped as a whole.
                    if (options.charAt(++i) != 'D') break;
                    this.DOCLEANFORNON3D = true;
                    this.OPT_DREIDING = true;
                    this.debug.println("[OD] Do 3D clean for non-3D molecules then optimize with Dreiding.");
                    break;
                }
                default: {
                    String message = String.valueOf(options.charAt(i)) + ": bad Clean3D option";
                    this.debug.println(message);
                    System.err.println(message);
                    break;
                }
            }
        }
    }

    /**
     * Splits an option string into rows of {name, arg1, arg2, ...}. A name is one ASCII letter or
     * a [bracketed] run. An argument is one digit or a {braced} run, and it belongs to the latest
     * name. For "a1{23}[xy]5" the result is {"a", "1", "23"} and {"xy", "5"}. Null gives an empty
     * array.
     */
    String[][] tokenizeOptions(String optionString, debugPrintout dout) {
        if (optionString == null) {
            return new String[0][0];
        }
        int nNames = 0;
        int i = 0;
        // per character: 0 ignored, 1 option name, 2 option argument
        int[] characterTypes = new int[optionString.length()];
        // For name characters this holds the option index; for argument characters it holds the
        // argument index within the current option.
        int[] argNums = new int[optionString.length()];
        boolean optionFound = false;
        int nOptionArgs = 0;
        while (i < optionString.length()) {
            char actChar = optionString.charAt(i);
            if (actChar == '[') {
                optionFound = true;
                nOptionArgs = 0;
                // An unterminated bracket takes the rest of the string as the name.
                while (++i < optionString.length() && optionString.charAt(i) != ']') {
                    characterTypes[i] = 1;
                    argNums[i] = nNames;
                }
                ++i;
                ++nNames;
                continue;
            }
            if (this.isAlphabeticCharacter(actChar)) {
                optionFound = true;
                nOptionArgs = 0;
                characterTypes[i] = 1;
                argNums[i] = nNames;
                ++nNames;
                ++i;
                continue;
            }
            if (actChar == '{') {
                while (++i < optionString.length() && optionString.charAt(i) != '}') {
                    // Braced characters before any name are dropped, though still stepped over.
                    if (!optionFound) continue;
                    characterTypes[i] = 2;
                    argNums[i] = nOptionArgs;
                }
                ++i;
                ++nOptionArgs;
                continue;
            }
            // Each digit is a separate argument, so "a12" gives arguments "1" and "2". Longer
            // numbers need braces.
            if (this.isDigit(actChar)) {
                if (optionFound) {
                    characterTypes[i] = 2;
                    argNums[i] = nOptionArgs;
                    ++nOptionArgs;
                }
                ++i;
                continue;
            }
            // '?' is skipped silently; any other character is reported and left as type 0.
            if (actChar != '?') {
                System.err.println("Non recognized option character: " + actChar);
            }
            ++i;
        }
        String[][] optionNamesAndArgs = new String[nNames][];
        i = 0;
        int optionNum = 0;
        while (i < optionString.length() && optionNum < optionNamesAndArgs.length) {
            int j;
            int actArgNum = -1;
            int lastArgIndex;
            for (lastArgIndex = i; lastArgIndex < optionString.length() && characterTypes[lastArgIndex] != 1; ++lastArgIndex) {
            }
            int actNameIndex = lastArgIndex;
            // Scans from this name up to the next name with a higher number. The highest argument
            // index seen sets the row length; it stays -1 when there are no arguments, giving a
            // row of length 1.
            for (lastArgIndex = actNameIndex; lastArgIndex < optionString.length() && (characterTypes[lastArgIndex] != 1 || argNums[lastArgIndex] <= argNums[actNameIndex]); ++lastArgIndex) {
                if (characterTypes[lastArgIndex] != 2) continue;
                actArgNum = argNums[lastArgIndex];
            }
            optionNamesAndArgs[optionNum] = new String[actArgNum + 2];
            for (j = 0; j < actArgNum + 2; ++j) {
                optionNamesAndArgs[optionNum][j] = "";
            }
            i = actNameIndex;
            while (i < optionString.length() && (characterTypes[i] != 1 || argNums[i] <= argNums[actNameIndex])) {
                if (characterTypes[i] == 1) {
                    String[] arrstring = optionNamesAndArgs[optionNum];
                    arrstring[0] = arrstring[0] + optionString.charAt(i);
                } else if (characterTypes[i] == 2) {
                    j = argNums[i] + 1;
                    // Keeps writes inside the row sized above.
                    if (j < optionNamesAndArgs[optionNum].length) {
                        String[] arrstring = optionNamesAndArgs[optionNum];
                        int n = j;
                        arrstring[n] = arrstring[n] + optionString.charAt(i);
                    }
                }
                ++i;
            }
            ++optionNum;
        }
        // An empty "[]" counts a name without marking any character, so the scan above runs out of
        // names early. The missing rows get a single empty name, and the error is logged.
        while (optionNum < optionNamesAndArgs.length) {
            optionNamesAndArgs[optionNum] = new String[1];
            optionNamesAndArgs[optionNum][0] = "";
            ++optionNum;
            if (dout == null) continue;
            dout.error("Option string tokenization error");
        }
        if (dout != null) {
            dout.beginSection("Tokenized options");
            dout.println("Option string: " + optionString);
            dout.print("<TABLE BORDER=1><TR><TD><B>Option string:</B></TD>");
            for (i = 0; i < optionString.length(); ++i) {
                dout.print("<TD>" + optionString.charAt(i) + "</TD>");
            }
            dout.print("</TR><TR><TD><B>Character ID</B><BR>0: ignored<BR>1: Name<BR>2: argument</TD>");
            for (i = 0; i < optionString.length(); ++i) {
                dout.print("<TD>" + characterTypes[i] + "</TD>");
            }
            dout.print("</TR><TR><TD><B>Number</B>");
            for (i = 0; i < optionString.length(); ++i) {
                dout.print("<TD>" + argNums[i] + "</TD>");
            }
            dout.println("</TR></TABLE>");
            int maxArgNums = 0;
            for (i = 0; i < optionNamesAndArgs.length; ++i) {
                if (optionNamesAndArgs[i].length <= maxArgNums) continue;
                maxArgNums = optionNamesAndArgs[i].length;
            }
            dout.print("<TABLE BORDER=1><TR><TD></TD><TD><B>Option name:</B></TD><TD COLSPAN=" + maxArgNums + "><B>Option arguments:</B></TD>");
            for (i = 0; i < optionNamesAndArgs.length; ++i) {
                dout.print("<TR><TD>" + i + "</TD><TD>" + optionNamesAndArgs[i][0] + "</TD>");
                for (int j = 1; j < optionNamesAndArgs[i].length; ++j) {
                    dout.print("<TD>" + optionNamesAndArgs[i][j] + "</TD>");
                }
                dout.print("</TR>");
            }
            dout.println("</TABLE>");
            dout.endSection();
        }
        return optionNamesAndArgs;
    }

    /**
     * ASCII letters only. Other letters fall through to the warning branch in tokenizeOptions.
     */
    boolean isAlphabeticCharacter(char actChar) {
        return actChar >= 'a' && actChar <= 'z' || actChar >= 'A' && actChar <= 'Z';
    }

    boolean isAlphaNumericCharacter(char actChar) {
        return actChar >= 'a' && actChar <= 'z' || actChar >= 'A' && actChar <= 'Z' || actChar >= '0' && actChar <= '9';
    }

    boolean isDigit(char actChar) {
        return actChar >= '0' && actChar <= '9';
    }

    /**
     * Shifts every atom of each fragment by the same vector, in place.
     */
    static void Translate(double actx, double acty, double actz, CGraph[] frags) {
        for (int i = 0; i < frags.length; ++i) {
            MolAtom a;
            int j;
            int n = frags[i].getNodeCount();
            for (j = 0; j < n; ++j) {
                a = ((MoleculeGraph)frags[i]).getAtom(j);
                a.setX(a.getX() + actx);
            }
            for (j = 0; j < n; ++j) {
                a = ((MoleculeGraph)frags[i]).getAtom(j);
                a.setY(a.getY() + acty);
            }
            for (j = 0; j < n; ++j) {
                a = ((MoleculeGraph)frags[i]).getAtom(j);
                a.setZ(a.getZ() + actz);
            }
        }
    }

    /**
     * Returns {centroid, max, min}, each as {x, y, z}, over all atoms of all fragments. The first
     * atom seeds max and min. With no atoms every entry stays 0.
     */
    static double[][] calc3DBounds(CGraph[] frags) {
        double[][] bounds = new double[3][3];
        int atomCount = 0;
        for (int i = 0; i < frags.length; ++i) {
            int n = frags[i].getNodeCount();
            for (int j = 0; j < n; ++j) {
                MolAtom a = ((MoleculeGraph)frags[i]).getAtom(j);
                double x = a.getX();
                double y = a.getY();
                double z = a.getZ();
                int n2 = 0;
                bounds[n2][0] = bounds[n2][0] + x;
                int n3 = 0;
                bounds[n3][1] = bounds[n3][1] + y;
                int n4 = 0;
                bounds[n4][2] = bounds[n4][2] + z;
                if (j == 0 && i == 0 || x > bounds[1][0]) {
                    bounds[1][0] = x;
                }
                if (j == 0 && i == 0 || y > bounds[1][1]) {
                    bounds[1][1] = y;
                }
                if (j == 0 && i == 0 || z > bounds[1][2]) {
                    bounds[1][2] = z;
                }
                if (j == 0 && i == 0 || x < bounds[2][0]) {
                    bounds[2][0] = x;
                }
                if (j == 0 && i == 0 || y < bounds[2][1]) {
                    bounds[2][1] = y;
                }
                // Inverted form of the checks above: skip unless this is the first atom or z is a
                // new minimum.
                if ((j != 0 || i != 0) && z >= bounds[2][2]) continue;
                bounds[2][2] = z;
            }
            atomCount += n;
        }
        if (atomCount != 0) {
            bounds[0][0] = bounds[0][0] / (double)atomCount;
            bounds[0][1] = bounds[0][1] / (double)atomCount;
            bounds[0][2] = bounds[0][2] / (double)atomCount;
        }
        return bounds;
    }

    /**
     * Puts fragments on a regular 3D grid, each with its atom centroid moved onto a grid point.
     * Coordinates are changed in place.
     */
    static void placeRaster(CGraph[] frags) {
        double[] centerx = new double[frags.length];
        double[] centery = new double[frags.length];
        double[] centerz = new double[frags.length];
        double boxSize = 0.0;
        for (int f = 0; f < frags.length; ++f) {
            ((MoleculeGraph)frags[f]).setDim(3);
            int i = ((MoleculeGraph)frags[f]).getNodeCount();
            for (int j = 0; j < i; ++j) {
                MolAtom a = ((MoleculeGraph)frags[f]).getAtom(j);
                centerx[f] = centerx[f] + a.getX();
                centery[f] = centery[f] + a.getY();
                centerz[f] = centerz[f] + a.getZ();
            }
            // A fragment with no atoms divides by 1 and keeps the centroid (0, 0, 0).
            centerx[f] = centerx[f] / (double)(i > 0 ? i : 1);
            centery[f] = centery[f] / (double)(i > 0 ? i : 1);
            centerz[f] = centerz[f] / (double)(i > 0 ? i : 1);
            for (int j = 0; j < i; ++j) {
                MolAtom a = ((MoleculeGraph)frags[f]).getAtom(j);
                double act = Math.abs(centerx[f] - a.getX());
                if (act > boxSize) {
                    boxSize = act;
                }
                if ((act = Math.abs(centery[f] - a.getY())) > boxSize) {
                    boxSize = act;
                }
                if (!((act = Math.abs(centerz[f] - a.getZ())) > boxSize)) continue;
                boxSize = act;
            }
        }
        int nCols = 1;
        int nRows = 1;
        int nLayers = 1;
        if (frags.length > 8) {
            // For any count above 8, Math.exp(0.0 * log) is exp(0) = 1, so all three dimensions
            // start at 1 and the loop below grows them. For example, 9 fragments end as 3 columns,
            // 2 rows and 2 layers.
            nLayers = nRows = nCols = (int)Math.exp(0.0 * Math.log(frags.length));
        } else {
            // Up to 8 fragments start from a square of floor(sqrt(n)). For example, 5 fragments
            // give 2 x 2, which the loop widens to 3 x 2.
            nRows = nCols = (int)Math.sqrt(frags.length);
        }
        // Adds a column, then a row, then a layer, rechecking after each step, until there is at
        // least one cell per fragment. With no fragments the grid stays 0 x 0 and no atom is
        // moved.
        while (nCols * nRows * nLayers < frags.length) {
            if (nCols * nRows * nLayers < frags.length) {
                ++nCols;
            }
            if (nCols * nRows * nLayers < frags.length) {
                ++nRows;
            }
            if (nCols * nRows * nLayers >= frags.length) continue;
            ++nLayers;
        }
        int actFrag = 0;
        // One spacing serves every axis and every fragment. It comes from the largest
        // centroid-to-atom distance over all fragments, so no two cells overlap. A boxSize of 3
        // gives 8.54.
        double spacing = 2.0 * boxSize + 1.0 + 1.54;
        for (int l = 0; l < nLayers; ++l) {
            double actz = (double)l * spacing;
            for (int r = 0; r < nRows; ++r) {
                double acty = (double)r * spacing;
                for (int c = 0; c < nCols; ++c) {
                    double actx = (double)c * spacing;
                    // Cells after the last fragment stay empty.
                    if (actFrag >= frags.length) continue;
                    int n = ((MoleculeGraph)frags[actFrag]).getNodeCount();
                    for (int m = 0; m < n; ++m) {
                        MolAtom a = ((MoleculeGraph)frags[actFrag]).getAtom(m);
                        a.setX(a.getX() - centerx[actFrag] + actx);
                        a.setY(a.getY() - centery[actFrag] + acty);
                        a.setZ(a.getZ() - centerz[actFrag] + actz);
                    }
                    ++actFrag;
                }
            }
        }
    }

    /**
     * Lays a reaction out along x: agents above the arrow, reactants left of its tail and products
     * right of its head. Each group is first rastered on its own.
     */
    static void placeRxn(RxnMolecule rxn) {
        int mModuleCount;
        int l;
        int j;
        MoleculeGraph[] moduleFrags = null;
        int n = rxn.getAgentCount();
        if (n > 0) {
            int nFrags = 0;
            for (int i2 = 0; i2 < n; ++i2) {
                nFrags += rxn.getAgent(i2).getFragCount();
            }
            moduleFrags = new MoleculeGraph[nFrags];
            mModuleCount = 0;
            for (j = 0; j < n; ++j) {
                // A component with a single fragment is used whole; other components are split so
                // that each fragment gets its own cell.
                if (rxn.getAgent(j).getFragCount() == 1) {
                    moduleFrags[mModuleCount++] = rxn.getAgent(j);
                    continue;
                }
                CGraph[] actFrags = rxn.getAgent(j).findFrags(SelectionMolecule.class);
                for (l = 0; l < actFrags.length; ++l) {
                    moduleFrags[mModuleCount++] = (MoleculeGraph)actFrags[l];
                }
            }
            Clean3D.placeRaster(moduleFrags);
        }
        MoleculeGraph[] reactantFrags = null;
        n = rxn.getReactantCount();
        if (n > 0) {
            int nFrags = 0;
            for (int i3 = 0; i3 < n; ++i3) {
                nFrags += rxn.getReactant(i3).getFragCount();
            }
            reactantFrags = new MoleculeGraph[nFrags];
            mModuleCount = 0;
            for (j = 0; j < n; ++j) {
                if (rxn.getReactant(j).getFragCount() == 1) {
                    reactantFrags[mModuleCount++] = rxn.getReactant(j);
                    continue;
                }
                CGraph[] actFrags = rxn.getReactant(j).findFrags(SelectionMolecule.class);
                for (l = 0; l < actFrags.length; ++l) {
                    reactantFrags[mModuleCount++] = (MoleculeGraph)actFrags[l];
                }
            }
            Clean3D.placeRaster(reactantFrags);
        }
        MoleculeGraph[] productFrags = null;
        n = rxn.getProductCount();
        if (n > 0) {
            int nFrags = 0;
            for (int i4 = 0; i4 < n; ++i4) {
                nFrags += rxn.getProduct(i4).getFragCount();
            }
            productFrags = new MoleculeGraph[nFrags];
            mModuleCount = 0;
            for (j = 0; j < n; ++j) {
                if (rxn.getProduct(j).getFragCount() == 1) {
                    productFrags[mModuleCount++] = rxn.getProduct(j);
                    continue;
                }
                CGraph[] actFrags = rxn.getProduct(j).findFrags(SelectionMolecule.class);
                for (l = 0; l < actFrags.length; ++l) {
                    productFrags[mModuleCount++] = (MoleculeGraph)actFrags[l];
                }
            }
            Clean3D.placeRaster(productFrags);
        }
        double maxx = 0.0;
        double maxAgentx = 0.0;
        if (moduleFrags == null) {
            // Without agents the arrow is 1.54 long.
            maxAgentx = 1.54;
        } else {
            double[][] modulebounds = Clean3D.calc3DBounds(moduleFrags);
            // The arrow length is the agents' x extent plus 1.54. The shift puts their left edge
            // at 0.77, leaving 0.77 on each side. For example, agents spanning 4 give an arrow of
            // 5.54 with the agents at x 0.77 to 4.77. They are raised so their lowest atom sits at
            // y 1.54, and they are centered in z.
            maxAgentx = 1.54 + modulebounds[1][0] - modulebounds[2][0];
            Clean3D.Translate(- modulebounds[2][0] + 0.77, - modulebounds[2][1] + 1.54, - (modulebounds[1][2] + modulebounds[2][2]) / 2.0, moduleFrags);
        }
        DPoint3[] points = new DPoint3[2];
        points[0] = new DPoint3(0.0, 0.0, 0.0);
        points[1] = new DPoint3(maxAgentx, 0.0, 0.0);
        // The arrow depends only on the agents, so it can be set before the reactants and products
        // are moved.
        rxn.setReactionArrow(points);
        if (reactantFrags != null) {
            double[][] modulebounds = Clean3D.calc3DBounds(reactantFrags);
            // The reactants' rightmost atom lands at x -3.08, which is 3.08 left of the arrow
            // tail. Y and z are centered on 0.
            Clean3D.Translate(- modulebounds[1][0] - 3.08, - (modulebounds[1][1] + modulebounds[2][1]) / 2.0, - (modulebounds[1][2] + modulebounds[2][2]) / 2.0, reactantFrags);
        }
        if (productFrags != null) {
            double[][] modulebounds = Clean3D.calc3DBounds(productFrags);
            // The products' leftmost atom lands 3.08 right of the arrow head, with y and z
            // centered on 0.
            Clean3D.Translate(maxAgentx - modulebounds[2][0] + 3.08, - (modulebounds[1][1] + modulebounds[2][1]) / 2.0, - (modulebounds[1][2] + modulebounds[2][2]) / 2.0, productFrags);
        }
    }

    /**
     * A reaction held as the root of an RgMolecule is laid out by placeRxn, and frags is not used.
     * Everything else is rastered.
     */
    static void placeFragments(CGraph[] frags, MoleculeGraph mol) {
        if (mol instanceof RgMolecule) {
            Molecule rm = ((RgMolecule)mol).getRoot();
            if (rm instanceof RxnMolecule) {
                System.err.println("RxnMolecule");
                Clean3D.placeRxn((RxnMolecule)rm);
                return;
            }
        }
        Clean3D.placeRaster(frags);
    }
}
