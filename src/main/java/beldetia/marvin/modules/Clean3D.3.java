package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

/**
 * 3D cleanup with 2D to hydrogenize, old and new cleaners as generators and dreiding optimizer
 * as optimizer.
 */
public class Clean3D extends MarvinModule implements CallbackIface {

    boolean OPT_fillMolWithConformers = false;
    static double OPT_CP_MINMET = 2.00;
    public static double OPT_CP_EPS = 0.0001;
    public static boolean OPT_CP_ONETORSION = true;

    String OPT_DEBUG_PARAMLOGPREFIX = "paramlog";
    String OPT_DEBUG_FINALSFILEPREFIX = "conformers";

    /**
     * Optimization limits, indexed 0..3 in parallel with OPT_LIMITS_NAMES. Index 1 means 0.001
     * ("normal").
     */
    public static final double[] OPT_LIMITS_VALUES = {0.01, 0.001, 0.0001, 1e-05};
    /**
     * Each name is padded to 11 characters so the help columns line up. Both arrays must stay the
     * same length, because the help loops index the values by the length of the names.
     */
    public static final String[] OPT_LIMITS_NAMES = {"very loose ", "normal     ", "strict     ", "very strict"};
    /**
     * The OPT_LIMITS_* ints are indexes into the two arrays above, not limit values. A value
     * outside 0..3 has no entry in them.
     */
    public static int OPT_LIMITS_DEFAULT = 1;
    public static int OPT_LIMITS_LASTOPT = 1;
    public static int OPT_LIMITS_LASTOPTCA = 1;
    public static int OPT_LIMITS_PREOPT = 1;
    public static int OPT_LIMITS_FINALOPT = 1;

    /**
     * Parameter set for one cleaning attempt. It is copied with clone(), and each copy is added to
     * the list as a further attempt, so each attempt can carry its own multiplicities.
     */
    public static class CleanParams implements Cloneable {

        /**
         * default clean limit.
         */
        int defaultLimit = 50;

        /**
         * fragment multiplicity: default value for before close phase.
         */
        int fragMultiRingBeforeClose = defaultLimit;

        /**
         * fragment multiplicity: default value for rings.
         */
        int fragMultiRing = defaultLimit;

        /**
         * fragment multiplicity: default value for chains.
         */
        int fragMultiChain = 20;

        /**
         * if true, structures with wrong stereo are accepted.
         */
        boolean acceptStereoNok = false;

        /**
         * CleanParams implements Cloneable, so super.clone() does not throw here. Every field is a
         * primitive, so the field-by-field copy shares nothing with the original.
         */
        public Object clone() {
            try {
                return super.clone();
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * dp must be non-null. The output shows the multiplicities of this one parameter set only.
         */
        public void dump(final debugPrintout dp) {
            dp.printTitle("CleanParams:");
            dp.printLine("FRAGMULTI CHAIN: " + fragMultiChain);
            dp.printLine("FRAGMULTI RING: " + fragMultiRing);
            dp.printLine("FRAGMULTI RING before close: " + fragMultiRingBeforeClose);
            dp.printLine("Accept stereo NOK: " + acceptStereoNok);
        }
    }

    /**
     * Fills the last parameter set of the list for the given strategy, appending
     * further parameter sets with growing multiplicities where the strategy needs them.
     */
    void setCleanStrategy(final int strategy, final myList conformers, final debugPrintout dp) {
        // Works on the last CleanParams in the list: it overwrites that set in place and appends
        // new sets after it. Earlier entries are never touched, so sets added with [np] before
        // this call are kept. The list must be non-empty, and its last element must be a
        // CleanParams.
        int ii;
        dp.printLine("Set clean strategy to " + strategy);
        // The strategy starts from the last entry, so calling it again extends the list further
        // rather than replacing it.
        CleanParams p = (CleanParams) conformers.get(myList.sizeOf(conformers) - 1);

        // There is no default branch. Strategy 0, or any unlisted value, only logs and leaves the
        // parameters and the list unchanged.
        switch (strategy) {
            case 0:
                dp.printLine("0: No strategy.");
                break;

            case 1:
                dp.printLine("1 (fast): default strategy");
                // ii runs 1, 3, 9, 27, 81, 243, because 3*3*3*3*3 = 243. ii never reaches 729
                // inside the loop, so every pass clones and appends. The list therefore gains six
                // sets, and the last one repeats the 243 values.
                for (ii = 1; ii <= 3 * 3 * 3 * 3 * 3; ii *= 3) {
                    p.fragMultiChain = ii;
                    p.fragMultiRing = ii;
                    p.fragMultiRingBeforeClose = ii;
                    p.defaultLimit = ii;
                    p.acceptStereoNok = false;
                    if (ii == (3 * 3 * 3 * 3 * 3 * 3)) {
                        continue;
                    }
                    // The clone starts as a copy of the values just set. The next pass then
                    // overwrites them with the next multiplicity, so each list entry ends up with
                    // a different value.
                    p = (CleanParams) p.clone();
                    conformers.add(p);
                }
                // p is now the trailing extra copy of the 243 set. Only this final attempt accepts
                // structures with wrong stereo; all earlier attempts reject them.
                p.acceptStereoNok = true;
                break;

            case 2:
                dp.printLine("2 (nofaulty): default strategy with no acceptance of faulty structures");
                // Starts at 3 instead of 1, so the single-multiplicity attempt is left out.
                int l = 3;
                // ii runs 3, 9, 27, 81, 243. This gives five attempts: the existing set plus four
                // appended clones.
                for (ii = l; ii <= 3 * 3 * 3 * 3 * 3; ii *= 3) {
                    p.fragMultiChain = ii;
                    p.fragMultiRing = ii;
                    p.fragMultiRingBeforeClose = ii;
                    p.defaultLimit = ii;
                    p.acceptStereoNok = false;
                    // At 243 no clone is made, so the list ends on the 243 set. No attempt here
                    // accepts wrong stereo.
                    if (ii == (3 * 3 * 3 * 3 * 3)) {
                        continue;
                    }
                    p = (CleanParams) p.clone();
                    conformers.add(p);
                }
                break;

            case 3:
                dp.printLine("3 (fine): fine search: ifnd low energy conformer");
                // 27, so the attempts are 27, 81 and 243: the existing set plus two clones.
                int l2 = 3 * 3 * 3;
                for (ii = l2; ii <= 3 * 3 * 3 * 3 * 3; ii *= 3) {
                    p.fragMultiChain = ii;
                    p.fragMultiRing = ii;
                    p.fragMultiRingBeforeClose = ii;
                    p.defaultLimit = ii;
                    p.acceptStereoNok = false;
                    if (ii == 3 * 3 * 3 * 3 * 3) {
                        continue;
                    }
                    p = (CleanParams) p.clone();
                    conformers.add(p);
                }
                break;

            case 4:
                dp.printLine("4 (conformers): conformational analysis");
                // 81, so the loop passes over 81 and 243. ii never equals 729 inside the loop, so
                // both passes append a clone. The list ends with a third set that repeats 243, and
                // stereo acceptance stays false in all of them.
                l2 = 3 * 3 * 3 * 3;
                for (ii = l2; ii <= 3 * 3 * 3 * 3 * 3; ii *= 3) {
                    p.fragMultiChain = ii;
                    p.fragMultiRing = ii;
                    p.fragMultiRingBeforeClose = ii;
                    p.defaultLimit = ii;
                    p.acceptStereoNok = false;
                    if (ii == (3 * 3 * 3 * 3 * 3 * 3)) {
                        continue;
                    }
                    p = (CleanParams) p.clone();
                    conformers.add(p);
                }
                // Set on this module instance. No other branch here clears it, so it stays true if
                // another strategy is applied later.
                OPT_fillMolWithConformers = true;
                break;

            // Single attempt with every multiplicity at 1. Nothing is appended, so there is no
            // retry with higher values.
            case 5:
                dp.printLine("5: Fast only generation with no acceptance of faulty structures");
                p.fragMultiChain = 1;
                p.fragMultiRing = 1;
                p.fragMultiRingBeforeClose = 1;
                p.defaultLimit = 1;
                p.acceptStereoNok = false;
                break;
        }
    }

    /**
     * defaultCleanParams must be non-null, because its multiplicities are printed as current
     * values. The limit defaults and the CP and debug values are read when this runs, so the text
     * shows their current state rather than the initial one.
     */
    String getHelpMessage(final CleanParams defaultCleanParams) {
        int ii;
        String s = "Clean 3D options:\n"
                + "\n"
                + "HELP:\n"
                + "   help shown if option string contains character ? or starts with character h\n"
                + "\n"
                + "STRUCTURED OPTION EVALUATION:\n"
                + "   - Option string interpreted as a set of OPTIONS. Each option can have zero or\n"
                + "     more ARGUMENTS.   \n"
                + "   - An alphabetic character or an alphanumeric string between [ ] pairs\n"
                + "     interpreted as OPTION. \n"
                + "   - A numeric character or an alphanumeric string between { } pairs interpreted\n"
                + "     as ARGUMENT (belonging to the last OPTION)\n"
                + "\n"
                + "   In a formal way:\n"
                + "          OPTION_STRING = ( OPTIONS (ARGUMENTS)* )*\n"
                + "          OPTION        = [ a-z | A-Z ] | '[' [ a-z | A-Z | 0-9 ]* ']'\n"
                + "          ARGUMENT      = [ 0-9 ] | '{' [ a-z | A-Z | 0-9 | +-_ ]* '}'\n"
                + "\n"
                + "CLEAN3D EXECUTION\n"
                + "   STEP 1: Optional show of this help\n"
                + "   STEP 2: Test for debug printout switch. If found, switch on debug printouts.\n"
                + "   STEP 3: Evaluate option string\n"
                + "           After evalution, if no clean strategy was specified in the option\n"
                + "           string, set the default one. (See option [S]). This is equivalent\n"
                + "           the append of [S]{1} or S1 to the end of the option string.\n"
                + "   STEP 4  Hydrogenize molecule (if required, see later)\n"
                + "   STEP 5: Run cleaner (if required, see later)\n"
                + "   STEP 6: Hydrogenize molecule (if required, see later)\n"
                + "   STEP 7: Run Dreiding optimization (if required, see later)\n"
                + "   STEP 8: Calculate Dreiding energy for each fragment, if required. Write to\n"
                + "           STDERR and/or place their sum into SDF property.\n"
                + "\n"
                + "OPTIONS AND THEIR ARGUMENTS:\n"
                + "   note: brackets ('[',']','{','}') can be ignored if one character option name\n"
                + "         or one digit option parameter is enclosed by them.\n"
                + "         example:  ...ab1[c]{2}d34e... is equivalent with ...ab1c2d34e...\n"
                + "\n"
                + "   [S]           Set clean strategy                            (case sensitive)\n"
                + "      Set parameters for specific clean strategies. The parameters are set at\n"
                + "      the evalution of S option.\n"
                + "      Argument 1: Strategy ID\n"
                + "       {0}:           No strategy, leave parameters on default values\n"
                + "                      After the evalution process, do not set default strategy.\n"
                + "       {fast}:\n"
                + "       {1}: (default) Default clean.\n"
                + "                      Used for fast 3D generation. Tries fast generation, if\n"
                + "                      fails, uses higher thresolds. Accept any structure.\n"
                + "                      The default strategy is set after the option string\n"
                + "                      evalution when it no contains any  S option.\n"
                + "       {nofaulty}:\n"
                + "       {2}:           Same as {fast} with no acceptance of faulty structures.\n"
                + "                       Fragments failed left intact.\n"
                + "       {fine}:\n"
                + "       {3}:           Fine generation, finds low energy conformer\n"
                + "       {conformers}:\n"
                + "       {4}:           Conformational analysis, fill conformer info field\n"
                + "       {5}:           Fast only generation, return if fails\n"
                + "\n"
                + "   [P]           Print clean failed structures to std. err.    (case sensitive)\n"
                + "                 Disable print feature or change format\n"
                + "      Argument 1: Print format (beldetia.struc.Molecule.toFormat argument)\n"
                + "                  If argument not given, disable print feature\n"
                + "       {smiles}   (default) Use smiles format\n"
                + "       {mol}                Use mol format\n"
                + "\n"
                + "   [L]           Set optimization criteria                   (case insensitive)\n"
                + "      Optimization limits can be set for different enviroments.\n"
                + "      Possible optimization limit values:\n";
        // Indexes OPT_LIMITS_VALUES by the length of OPT_LIMITS_NAMES. A shorter values array
        // would throw ArrayIndexOutOfBoundsException while the help text is built.
        for (ii = 0; ii < OPT_LIMITS_NAMES.length; ii++) {
            s += "       {" + ii + "}:           " + OPT_LIMITS_NAMES[ii] + "          "
                    + "(limit=" + OPT_LIMITS_VALUES[ii] + ")\n";
        }
        // Prints the indexes themselves, such as 1, rather than the limit values such as 0.001.
        // They map to the list just printed above.
        s += "      Argument 1:   Limit for non-specified enviroments     (default: "
                + OPT_LIMITS_DEFAULT + ")\n"
                + "      Argument 2:   Limit for preoptimizations              (default: "
                + OPT_LIMITS_PREOPT + ")\n"
                + "      Argument 3:   Last clean 3D build optimization limit  (default: "
                + OPT_LIMITS_LASTOPT + ")\n"
                + "      Argument 4:   Last clean 3D build optimization limit  (default: "
                + OPT_LIMITS_LASTOPTCA + ")\n"
                + "                    for conformational analysis ([CA] or S4 or S{conformers})\n"
                + "      Argument 5:   Limit for optional optimization (STEP7) (default: "
                + OPT_LIMITS_FINALOPT + ")\n"
                + "\n"
                + "   [E]           Store Dreiding energy in SDF properties     (case insensitive)\n"
                + "      If no clean3D error occured the Dreiding energy for each fragment will be\n"
                + "      calculated in STEP8 and their sum will be placed to the sdf property with\n"
                + "      ID \"Energy\" of molecule.\n"
                + "      If clean3D with new cleaner invoked and failed, store \"CLEAN3D_FAILED\"\n"
                + "      instead.\n"
                + "      If clean3D execution aborted (for example because of time limit) then\n"
                + "      store \"CLEAN3D_ABORTED\".\n"
                + "\n"
                + "   [timelimit]   Modify default time limit for cleaning      (case insensitivr)\n"
                + "      Argument 1: time limit for cleaning in sec. Use 0 for no timelimit.\n"
                + "      Example:         [timelimit]{600} cleaner will give up after 10 minutes\n"
                + "                       [timelimit]0     cleaner will not give up due to timeout\n"
                + "      Default values:\n"
                + "           2 minutes for normal clean process\n"
                + "           5 minutes for conformational analysis\n"
                + "         120 minutes if [trace] used\n"
                + "\n"
                + "   [timestamp]   Store time stamps into SDF propety strings. (case insensitive)\n"
                + "      Timestamps and relative time measurement infos wwill be stored into SDF\n"
                + "      property strings.\n"
                + "      Stored abslute time stamps:\n"
                + "       ID=\"TIMESTAMP_beforeclean\" absolute time (see later) before cleaning\n"
                + "                                  process\n"
                + "       ID=\"TIMESTAMP_afterclean\"  absolute time (see later) after cleaning\n"
                + "                                  process\n"
                + "       Timestamps represents the time in millisecunds elapsed since\n"
                + "       midnight, January 1, 1970 UTC (see java.lang.System.currentTimeMillis())\n"
                + "      Stored relative time measurements:\n"
                + "       ID=\"CLEAN3D_time\"          length of the cleaning process (in ms)\n"
                + "       ID=\"CLEAN3D_eqtime\"        total time spent in equivalence perception\n"
                + "\n"
                + "   [c]           Cleaner to use in STEP 5                    (case insensitive)\n"
                + "      Argument 1: cleaning method to use\n"
                + "       {0}: (default) New cleaner\n"
                + "       {1}:           Old cleaner\n"
                + "       {2}:           Do not generate 3D coordinates \n"
                + "      Argument 2: skip clean for 3D molecules\n"
                + "       {0}: (default) Force clean for every molecule\n"
                + "       {1}:           Skip clean for 3D molecules. Only molecules with\n"
                + "                      3D geometry will be skipped."
                + "      Example:          m...c01...  Run new cleaner only for non-3D molecules\n"
                + "                        m...c1...   Run old cleaner only for all molecules\n"
                + "                        m...c11...  Run old cleaner only for non-3D molecules\n"
                + "\n"
                + "   [ca]          Conformational analysis                     (case insensitive)\n"
                + "         Fill a specific molecule property with conformers found.\n"
                + "         For compatibility reasons, [ca] option will invoke Cleaner strategy 5.\n"
                + "\n"
                + "   [prehydrogenize] Hydrogenize in STEP 4                    (case insensitive)\n"
                + "       Add hydrogenes to molecule in STEP 4 (before cleaning)\n"
                + "\n"
                + "   [hydrogenize] Hydrogenize in STEP 6                       (case insensitive)\n"
                + "       Add hydrogenes to molecule in STEP 6\n"
                + "       WARNING! Removes conformer info.\n"
                + "\n"
                + "   [o]           Optimization in STEP 7                      (case insensitive)\n"
                + "      Argument 1: Optimization\n"
                + "       {0}: (default) No optimization in STEP 7\n"
                + "       {1}:           Use Dreiding in STEP 7\n"
                + "      Argument 2: Write Dreiding energy \n"
                + "       {0}: (default) No energy calculation STEP 8\n"
                + "       {1}:           Write Dreiding energy in STEP 8\n"
                + "      Argument 3: Optimization criteria\n";
        for (ii = 0; ii < OPT_LIMITS_NAMES.length; ii++) {
            // "(default)" and the blank filler are both 9 characters wide, so the names stay
            // aligned. The mark follows OPT_LIMITS_FINALOPT, so it moves if that static is
            // changed.
            s += "       {" + ii + "}: " + (ii == OPT_LIMITS_FINALOPT ? "(default)" : "         ") + " " + OPT_LIMITS_NAMES[ii] + "\n";
        }
        s += "       This optimization criteria also can be set with option [L].\n"
                + "\n"
                + "   [compatible]  Run compatible option string evaluation     (case insensitive)\n"
                + "         Compatible option string evaluation will be executed to first argument\n"
                + "\n"
                + "  DEBUG RELATED OPTIONS:\n"
                + "\n"
                + "   [debug]       Debug printout                              (case insensitive)\n"
                + "       {0}: (default) No debug printout\n"
                + "       {1}..{8}:      Show 1 .. 8 level of debug info\n"
                + "       {9}:           Show all debug info\n"
                + "\n"
                + "   [trace]       Switch on code trace                        (case insensitive)\n"
                + "\n"
                + "   [skipbuild]   Skip structure build                        (case insensitive)\n"
                + "       The build cycle will be skipped.\n"
                + "\n"
                + "   [paramlog]    Store clean parameters                      (case insensitive)\n"
                + "       { <FILENAME PREFIX> }\n"
                + "       Store internal build parameters for further evaluation.\n"
                + "       Files generated (in working directory): <FILENAME PREFIX>.<FRAGMENT>.bin\n"
                + "             default value: " + OPT_DEBUG_PARAMLOGPREFIX + "\n"
                + "\n"
                + "   [writeconfs] Write conformers to mol file                 (case insensitive)\n"
                + "       { <FILENAME PREFIX> }\n"
                + "       Write all generated conformers for each fragment into molfiles.\n"
                + "       Files generated (in working directory): <FILENAME PREFIX>.<FRAGMENT>.mol\n"
                + "             default value: " + OPT_DEBUG_FINALSFILEPREFIX + "\n"
                + "\n"
                + "   The following low level cleaner parameters can be set:\n"
                + "\n"
                + "   [CPminmet]    Minimal required metrid at proximity check    (case sensitive)\n"
                + "       { <double value for OPT_CP_MINMET> }\n"
                + "       default value: " + OPT_CP_MINMET + "\n"
                + "\n"
                + "   [CPeps]       EPS value for floating point operations       (case sensitive)\n"
                + "       { <double value for OPT_CP_EPS> }\n"
                + "       default value: " + OPT_CP_EPS + "\n"
                + "\n"
                + "   [CPonet]      Stop placement after one processed torsion    (case sensitive)\n"
                + "       { <boolean value for OPT_CP_ONETORSION> }\n"
                + "       default value: " + OPT_CP_ONETORSION + "\n"
                + "\n"
                + "   Iterative low-level parameters\n"
                + "   The cleaner can try iterative parameter refinement in case no structure can\n"
                + "   be generated with a given set of parameters.\n"
                + "\n"
                + "   [nextparamset]                                            (case insensitive)\n"
                + "   [np]                                                      (case insensitive)\n"
                + "       Copy the last state of paramset. The following paramset related options\n"
                + "       will apply to the next level of paramsets.\n"
                + "\n"
                + "   [acceptfault]                                             (case insensitive)\n"
                + "       Accept any generated structure.\n"
                + "\n"
                + "   [CPfargmulti] Default fragment multiplicity                 (case sensitive)\n"
                + "   [fm]                                                      (case insensitive)\n"
                + "       Note that setting cleaner strategy will overwrite these settings.\n"
                + "       { <integer value for OPT_CP_FRAGMULTI_CHAIN> }\n"
                + "             current value: " + defaultCleanParams.fragMultiChain + "\n"
                + "       { <integer value for OPT_CP_FRAGMULTI_RING> }\n"
                + "             current value: " + defaultCleanParams.fragMultiRing + "\n"
                + "       { <integer value for OPT_CP_FRAGMULTI_RINGBEFORECLOSE> }\n"
                + "             current value: " + defaultCleanParams.fragMultiRingBeforeClose + "\n"
                + "\n";

        return s;
    }


}
