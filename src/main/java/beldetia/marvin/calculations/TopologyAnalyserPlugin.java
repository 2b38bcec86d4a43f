/*
 * Exposes a topology analyser's molecule-graph measures through the calculator plugin interface:
 * atom, bond and ring counts, ring sizes, distance-based indices, and per-atom and per-bond flags.
 * configure reads the selected type names, an optional atom pair and a precision from properties.
 * doCalculate then hands the molecule to the one TopologyAnalyser instance, and every getter
 * queries that analyser, so doCalculate must run before any of them. getValueAt maps a type name
 * to a getter and boxes the result, while getOutputCount splits types into atom-wise ones (1) and
 * molecule-wide or atom-pair ones (2). getResultMolecule and getResultMolecules use that split to
 * write molecule properties and per-atom labels for each selected type; typeKeys lists every name
 * configure accepts, and types holds the current selection, which starts as a default list that
 * includes three atom-wise types.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.TopologyAnalyser;
import beldetia.marvin.modules.LicenseException;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * calculator plugin for <code>TopologyAnalyser</code>
 * @see TopologyAnalyser
 */
public class TopologyAnalyserPlugin extends CalculatorPlugin {

    /**
     * @see CalculatorPlugin#getValueAt(Object, int)
     */
    private static String[] typeKeys = {
        "atomcount",
        "aliphaticatomcount",
        "aromaticatomcount",
        "bondcount",
        "aliphaticbondcount",
        "aromaticbondcount",
        "rotatablebondcount",
        "ringcount",
        "aliphaticringcount",
        "aromaticringcount",
        "heteroringcount",
        "heteroaromaticringcount",
        "carboringcount",
        "carboaromaticringcount",
        "ringatomcount",
        "ringbondcount",
        "chainatomcount",
        "chainbondcount",
        "smallestringsize",
        "largestringsize",
        "fusedringcount",
        "fusedaliphaticringcount",
        "fusedaromaticringcount",
        "asymmetricatomcount",
        "cyclomaticNumber",
        "plattIndex",
        "randicIndex",
        "balabanIndex",
        "distanceDegree",
        "eccentricity",
        "hararyIndex",
        "hyperWienerIndex",
        "szegedIndex",
        "wienerIndex",
        "wienerPolarity",
        "stericEffectIndex",
        "aromaticatom",
        "aliphaticatom",
        "chainatom",
        "ringatom",
        "asymmetricatom",
        "largestatomringsize",
        "smallestatomringsize",
        "shortestpath",
        "connected",
        "connectedGraph",
        "bondType",
        "distanceCount",
        "chainBond",
        "ringBond",
        "rotatableBond",
        "ringCountOfSize",
        "ringCountOfAtom",
    };
    
    /**
     * @see CalculatorPlugin#getValueAt(Object, int)
     */
    private Object[] types = {
        "atomcount",
        "aliphaticatomcount",
        "aromaticatomcount",
        "bondcount",
        "aliphaticbondcount",
        "aromaticbondcount",
        "rotatablebondcount",
        "ringcount",
        "aliphaticringcount",
        "aromaticringcount",
        "heteroringcount",
        "heteroaromaticringcount",
        "carboringcount",
        "carboaromaticringcount",
        "ringatomcount",
        "ringbondcount",
        "chainatomcount",
        "chainbondcount",
        "smallestringsize",
        "largestringsize",
        "fusedringcount",
        "fusedaliphaticringcount",
        "fusedaromaticringcount",
        "asymmetricatomcount",
        "cyclomaticNumber",
        "plattIndex",
        "randicIndex",
        "balabanIndex",
        "distanceDegree",
        "eccentricity",
        "hararyIndex",
        "hyperWienerIndex",
        "szegedIndex",
        "wienerIndex",
        "wienerPolarity",
        "stericEffectIndex",
    };
    /**
     * Returned by getHelpText when no type is selected, for example after configure receives a
     * type string made only of commas, which yields an empty types array.
     */
    private static final String noTypeMessage = "No calculation type selected in the options dialog.";
    /**
     * Created once in the constructor and reused for every molecule; doCalculate passes each
     * molecule to it through setGraph.
     */
    private TopologyAnalyser analyser = null;
    /**
     * Set from the "single" property in configure; allowsMultipleFragments reports its negation.
     */
    private boolean single = false;
    /**
     * 0-based indexes of the atom pair used by the pair types (shortestpath, connected, bondtype,
     * chainbond, ringbond, rotatablebond); -1 means unset, and those branches of getValueAt throw
     * while either value is still negative.
     */
    private int atom1=-1, atom2=-1;

    /**
     * creates an instance of the analyser
     */
    public TopologyAnalyserPlugin() {
        super();
        analyser = new TopologyAnalyser();
    }

    /**
     * does nothing
     * @see CalculatorPlugin#normalizeMolecule(Molecule)
     */
    public void normalizeMolecule(Molecule copy) {}

    /**
     * Accepts only one fixed input-type string, compared case-sensitively; any other value,
     * including null, gives false because equals is called on the literal.
     */
    public boolean validate(String inputType) {
        return "e4TR105y".equals(inputType);
    }

    /**
     * @see CalculatorPlugin#configure(Properties)
     */
    public void configure(Properties config) throws PluginException {
        String tmp = null;
        // Only the text "true" in any letter case turns on single-fragment mode; a missing
        // property leaves it false.
        single = "true".equalsIgnoreCase(config.
                getProperty("single"));
        // The "type" property and the numbered "type1", "type2", ... properties are joined into
        // one comma-separated list, e.g. type="ringcount", type1="atomcount", type2="bondcount"
        // gives "ringcount,atomcount,bondcount".
        tmp = config.getProperty("type");
        String atype = config.getProperty("type1");
        int i = 1;
        // Numbering stops at the first missing index, so with type1 and type3 set but no type2,
        // type3 is never read.
        while (atype != null) {
            if (tmp == null) {
                tmp = atype;
            } else {
                tmp += ("," + atype);
            }
            atype = config.getProperty("type" + (++i));
        }
        // When no type property exists at all, the current types array is kept unchanged, which on
        // first use is the default list.
        if (tmp != null) {
            StringTokenizer st = new StringTokenizer(tmp, ",");
            // Sized by the token count; StringTokenizer skips empty tokens between commas, so
            // "a,,b" gives two entries and "," gives an empty array.
            types = new Object[st.countTokens()];
            int j = 0;
            while (st.hasMoreTokens()) {
                // Each name is lowercased and passed through stripWhitespace before it is checked
                // against typeKeys and stored; getValueAt and getOutputCount compare
                // case-insensitively, so the lowercase form still matches there.
                tmp = stripWhitespace(st.nextToken().toLowerCase());
                // check key
                checkType(tmp, typeKeys);
                types[j++] = tmp;
            }
        }
        // The atom pair is parsed only when present; otherwise atom1 and atom2 keep their earlier
        // values.
        tmp = config.getProperty("atoms");
        if (tmp != null) {
            setAtoms(tmp);
        }
        // Passed to setPrecisionFromString even when the property is missing and the value is
        // null.
        tmp = config.getProperty("precision");
        setPrecisionFromString(tmp);
    }
    
    /**
     * reads 2 atom numbers in "X-Y" format into the atom1 and atom2
     * members as 0-based indexes
     */
    private void setAtoms(String tmp) throws PluginException {
        // Splits at the first dash: "2-4" gives atom1=1 and atom2=3 after the decrements below. A
        // leading dash as in "-3-4" leaves an empty first part, which fails parseInt and becomes a
        // PluginException.
        int i = tmp.indexOf("-");
        if (i == -1) {
            throw new PluginException("Invalid atoms format: "+tmp+
                "\nUse format: <atom1-atom2>, e.g. 2-4");
        }
        // Both parts must be plain integers; spaces as in "2 - 4" make parseInt throw, and the
        // NumberFormatException is kept as the cause.
        try {
            atom1 = Integer.parseInt(tmp.substring(0, i));
            atom2 = Integer.parseInt(tmp.substring(i+1));
        } catch (NumberFormatException e) {
            throw new PluginException("Invalid atoms format: "+tmp+
                "\nUse format: <atom1-atom2>, e.g. 2-4", e);
        }
        // Input numbers are 1-based, so "1-2" stores 0 and 1; an input of 0 stores -1, which
        // getValueAt treats as an unset atom.
        atom1--;
        atom2--;
    }

    /**
     * @return <code>true</code> if the single attribute is not set
     */
    public boolean allowsMultipleFragments() {
        return !single;
    }

    /**
     * checks if the molecule is valid
     * @param mol the molecule to process
     * @exception PluginException if the molecule is a reaction
     * or contains R-groups
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        // The superclass checks run first, then reactions and then molecules with R-groups are
        // rejected, each with its own message.
        super.checkMolecule(mol);
        if (mol.isReaction()) {
            throw new PluginException("Calculation result is not defined for reactions.");
        }
        if (hasRGroups(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with R-groups.");
        }
    }

    /**
     * does calculation
     */
    protected void doCalculate(Molecule mol) throws PluginException {
        // Must run before any getter or getValueAt call, since they all read what the analyser
        // holds for this molecule.
        analyser.setGraph(mol);
    }

    /**
     * Molecule-wide getters pass straight through to the analyser; several rename the quantity,
     * e.g. ring count is the analyser's SSSR ring count and aromatic ring count is its aromatic
     * ring set count.
     */
    public int getAtomCount() {
        return analyser.getTotalAtomCount();
    }

    public int getAliphaticAtomCount() {
        return analyser.getAliphaticAtomCount();
    }

    public int getAromaticAtomCount() {
        return analyser.getAromaticAtomCount();
    }

    public int getBondCount() {
        return analyser.getTotalBondCount();
    }

    public int getAliphaticBondCount() {
        return analyser.getAliphaticBondCount();
    }

    public int getAromaticBondCount() {
        return analyser.getAromaticBondCount();
    }

    public int getRingCount() {
        return analyser.getSssrRingCount();
    }

    public int getAliphaticRingCount() {
        return analyser.getAliphaticRingCount();
    }

    public int getAromaticRingCount() {
        return analyser.getAromaticRingSetCount();
    }

    public int getHeteroRingCount() {
        return analyser.getHeteroRingCount();
    }

    public int getHeteroAromaticRingCount() {
        return analyser.getHeteroAromaticRingCount();
    }

    public int getCarboRingCount() {
        return analyser.getCarbocyclicRingCount();
    }

    public int getCarboAromaticRingCount() {
        return analyser.getCarbocyclicAromaticRingCount();
    }

    public int getRingAtomCount() {
        return analyser.getRingAtomCount();
    }

    public int getRingBondCount() {
        return analyser.getRingBondCount();
    }

    /**
     * Chain atoms and chain bonds are read as the analyser's acyclic atoms and acyclic bonds.
     */
    public int getChainAtomCount() {
        return analyser.getAcyclicAtomCount();
    }

    public int getChainBondCount() {
        return analyser.getAcyclicBondCount();
    }

    public int getRotatableBondCount() {
        return analyser.getRotatableBondCount();
    }

    public int getSmallestRingSize() {
        return analyser.getSmallestRingSize();
    }

    public int getLargestRingSize() {
        return analyser.getMaxRingSize();
    }

    public int getFusedRingCount() {
        // Fused ring count is taken from the analyser's SSSR fused ring count.
        return analyser.getSssrFusedRingCount();
    }

    public int getFusedAliphaticRingCount() {
        return analyser.getAliphaticFusedRingCount();
    }

    public int getFusedAromaticRingCount() {
        return analyser.getAromaticFusedRingCount();
    }

    /**
     * Atom-wise queries first translate the caller's index with mapAtomIndex; a result of -1
     * returns a neutral value instead of querying the analyser: false here and in the other
     * boolean queries, 0 for the ring sizes, -1 for distance degree, eccentricity, distance count
     * and ring count of atom, and NaN for the steric effect index.
     */
    public boolean isAromaticAtom(int atom) {
        atom = mapAtomIndex(atom);
        if (atom == -1) {
            return false;
        }
        return analyser.isAromaticAtom(atom);
    }

    public boolean isAliphaticAtom(int atom) {
        atom = mapAtomIndex(atom);
        if (atom == -1) {
            return false;
        }
        // An atom counts as aliphatic when the analyser reports it as not aromatic.
        return analyser.isNotAromaticAtom(atom);
    }

    public boolean isChainAtom(int atom) {
        atom = mapAtomIndex(atom);
        if (atom == -1) {
            return false;
        }
        // An atom counts as a chain atom when the analyser reports it as not a ring atom.
        return analyser.isNotRingAtom(atom);
    }

    public boolean isRingAtom(int atom) {
        atom = mapAtomIndex(atom);
        if (atom == -1) {
            return false;
        }
        return analyser.isRingAtom(atom);
    }

    public int getSmallestAtomRingSize(int atom) {
        atom = mapAtomIndex(atom);
        if (atom == -1) {
            return 0;
        }
        return analyser.getSmallestRingSizeOfAtom(atom);
    }

    public int getLargestAtomRingSize(int atom) {
        atom = mapAtomIndex(atom);
        if (atom == -1) {
            return 0;
        }
        return analyser.getLargestRingSizeOfAtom(atom);
    }

    public int getCyclomaticNumber() {
        return analyser.getCyclomaticNumber();
    }

    /** number of asymmetric atoms */
    public int getAsymmetricAtomCount() {
        // Asymmetric atoms are counted as the analyser's stereo centers.
        return analyser.getStereoCenterCount();
    }

    /**
     * @see TopologyAnalyser#isAsymmetricAtom(int)
     */
    public boolean isAsymmetricAtom(int atom) {
        atom = mapAtomIndex(atom);
        if (atom == -1) {
            return false;
        }
        return analyser.isStereoCenter(atom);
    }

    /**
     * @see TopologyAnalyser#getShortestPath(int, int)
     */
    public int getShortestPath(int a1, int a2) {
        // Called from getValueAt with the stored atom1 and atom2; both are mapped before the
        // distance lookup.
        a1 = mapAtomIndex(a1);
        a2 = mapAtomIndex(a2);
        return analyser.getDistance(a1,a2);
    }

    /**
     * @see TopologyAnalyser#isConnected(int, int)
     */
    public boolean isConnected(int a1, int a2) {
        a1 = mapAtomIndex(a1);
        a2 = mapAtomIndex(a2);
        return analyser.areConnected(a1, a2);
    }

    public int getPlattIndex() {
        // The Platt index is read as the analyser's edge degree sum.
        return analyser.getEdgeDegreeSum();
    }

    public double getRandicIndex() {
        return analyser.getRandicIndex();
    }

    public double getBalabanIndex() {
        return analyser.getBalabanIndex();
    }

    public int getDistanceDegree(int atom) {
        atom = mapAtomIndex(atom);
        if (atom == -1) {
            return -1;
        }
		// The distance degree of an atom is its distance sum in the analyser.
		return analyser.getDistanceSum(atom);
	}

    public int getEccentricity(int atom) {
        atom = mapAtomIndex(atom);
        if (atom == -1) {
            return -1;
        }
		return analyser.getEccentricity(atom);
	}

    public double getHararyIndex() {
		// The Harary index is the analyser's reciprocal distance sum.
		return analyser.getReciprocalDistanceSum();
	}

    public int getHyperWienerIndex() {
		// The hyper-Wiener index comes from the analyser's Wiener-like index.
		return analyser.getWienerLikeIndex();
	}

    public int getSzegedIndex() {
		// The Szeged index comes from the analyser's distance relation count.
		return analyser.getDistanceRelationCount();
	}

    public int getWienerIndexValue() {
		return analyser.getWienerIndex();
	}

    public int getWienerPolarity() {
		// Wiener polarity is taken from the analyser's getDistanceThreeCount.
		return analyser.getDistanceThreeCount();
	}

    public double getStericEffectIndex(int atom) {
        atom = mapAtomIndex(atom);
        if (atom == -1) {
            return Double.NaN;
        }
		// The steric effect index is the covalent distance sum of the mapped atom.
		return analyser.getCovalentDistanceSum(atom);
	}

    public int getBondType(int bond) {
		// Bond queries take a bond index from getBondIndex rather than an atom index, so no atom
		// mapping happens here.
		return analyser.getBondOrder(bond);
	}

    public int getDistanceCount(int atom, int distance) {
        atom = mapAtomIndex(atom);
        if (atom == -1) {
            return -1;
        }
        // Only the atom index is mapped; distance is passed on unchanged.
        return analyser.getDistanceCount(atom, distance);
    }

    public boolean isRingBond(int bond) {
		return analyser.isRingBond(bond);
	}

    public boolean isChainBond(int bond) {
		return analyser.isNotRingBond(bond);
	}

    public boolean isConnectedGraph() {
		return analyser.isConnected();
	}

    public boolean isRotatableBond(int bond) {
		return analyser.isRotatableBond(bond);
	}

    public int getRingCountOfAtom(int atom) {
        atom = mapAtomIndex(atom);
        if (atom == -1) {
            return -1;
        }
		return analyser.getRingCountOfAtom(atom);
	}

    public int getRingCountOfSize(int size) {
		// size is a ring size, not an atom index, so it is passed on without mapping; getValueAt
		// feeds param1 here.
		return analyser.getRingCountOfSize(size);
	}

    /**
     * @param a1 atom index 1
     * @param a2 atom index 2
     * @return index of the bond between the atoms from the bond table,
     * -1 if they are not bonded
     */
    public int getBondIndex(int a1, int a2) {
        // Reads the bond table of the analyser's current graph at the two atom indexes as given,
        // without mapping; a negative index would throw on the array access, which is why
        // getValueAt checks atom1 and atom2 before calling this.
        return analyser.getGraph().getBtab()[a1][a2];
    }
    
    /**
     * @throws PluginException if the license is missing or the type is unknown
     * @see CalculatorPlugin#getValueAt(Object, int)
     */
    public Object getValueAt(Object ctype, int param1) throws PluginException {
	 // params: type, index
	 String type = ctype.toString();
    // Names are matched case-insensitively in a fixed order, and the first match returns. param1
    // is the atom index for atom-wise types and the ring size for ringcountofsize, and the other
    // types ignore it. A LicenseException from any getter is rethrown as a PluginException with
    // code 10.
    try {
     if (type.equalsIgnoreCase("atomcount")) {
         return new Integer(getAtomCount());
     }
     if (type.equalsIgnoreCase("aliphaticatomcount")) {
         return new Integer(getAliphaticAtomCount());
     }
     if (type.equalsIgnoreCase("aromaticatomcount")) {
         return new Integer(getAromaticAtomCount());
     }
     if (type.equalsIgnoreCase("bondcount")) {
         return new Integer(getBondCount());
     }
     if (type.equalsIgnoreCase("aliphaticbondcount")) {
         return new Integer(getAliphaticBondCount());
     }
     if (type.equalsIgnoreCase("aromaticbondcount")) {
         return new Integer(getAromaticBondCount());
     }
     if (type.equalsIgnoreCase("ringcount")) {
         return new Integer(getRingCount());
     }
     if (type.equalsIgnoreCase("aliphaticringcount")) {
         return new Integer(getAliphaticRingCount());
     }
     if (type.equalsIgnoreCase("aromaticringcount")) {
         return new Integer(getAromaticRingCount());
     }
     if (type.equalsIgnoreCase("heteroringcount")) {
         return new Integer(getHeteroRingCount());
     }
     if (type.equalsIgnoreCase("heteroaromaticringcount")) {
         return new Integer(getHeteroAromaticRingCount());
     }
     if (type.equalsIgnoreCase("carboringcount")) {
         return new Integer(getCarboRingCount());
     }
     if (type.equalsIgnoreCase("carboaromaticringcount")) {
         return new Integer(getCarboAromaticRingCount());
     }
     if (type.equalsIgnoreCase("ringatomcount")) {
         return new Integer(getRingAtomCount());
     }
     if (type.equalsIgnoreCase("ringbondcount")) {
         return new Integer(getRingBondCount());
     }
     if (type.equalsIgnoreCase("chainatomcount")) {
         return new Integer(getChainAtomCount());
     }
     if (type.equalsIgnoreCase("chainbondcount")) {
         return new Integer(getChainBondCount());
     }
     if (type.equalsIgnoreCase("rotatablebondcount")) {
         return new Integer(getRotatableBondCount());
     }
     if (type.equalsIgnoreCase("smallestringsize")) {
         return new Integer(getSmallestRingSize());
     }
     if (type.equalsIgnoreCase("largestringsize")) {
         return new Integer(getLargestRingSize());
     }
     if (type.equalsIgnoreCase("fusedringcount")) {
         return new Integer(getFusedRingCount());
     }
     if (type.equalsIgnoreCase("fusedaliphaticringcount")) {
         return new Integer(getFusedAliphaticRingCount());
     }
     if (type.equalsIgnoreCase("fusedaromaticringcount")) {
         return new Integer(getFusedAromaticRingCount());
     }
     if (type.equalsIgnoreCase("asymmetricatomcount")) {
         return new Integer(getAsymmetricAtomCount());
     }
     if (type.equalsIgnoreCase("cyclomaticnumber")) {
         return new Integer(getCyclomaticNumber());
     }
     if (type.equalsIgnoreCase("plattindex")) {
         return new Integer(getPlattIndex());
     }
     if (type.equalsIgnoreCase("randicindex")) {
         return new Double(getRandicIndex());
     }
     if (type.equalsIgnoreCase("balabanindex")) {
         return new Double(getBalabanIndex());
     }
     if (type.equalsIgnoreCase("distancedegree")) {
         // For atom-wise branches, param1 is the caller's atom index, which the getter maps before
         // it reaches the analyser.
         return new Integer(getDistanceDegree(param1));
     }
     if (type.equalsIgnoreCase("eccentricity")) {
         return new Integer(getEccentricity(param1));
     }
     if (type.equalsIgnoreCase("hararyindex")) {
         return new Double(getHararyIndex());
     }
     if (type.equalsIgnoreCase("hyperwienerindex")) {
         return new Integer(getHyperWienerIndex());
     }
     if (type.equalsIgnoreCase("szegedindex")) {
         return new Integer(getSzegedIndex());
     }
     if (type.equalsIgnoreCase("wienerindex")) {
         return new Integer(getWienerIndexValue());
     }
     if (type.equalsIgnoreCase("wienerpolarity")) {
         return new Integer(getWienerPolarity());
     }
     if (type.equalsIgnoreCase("stericeffectindex")) {
         return new Double(getStericEffectIndex(param1));
     }
     if (type.equalsIgnoreCase("aromaticatom")) {
         return new Boolean(isAromaticAtom(param1));
     }
     if (type.equalsIgnoreCase("aliphaticatom")) {
         return new Boolean(isAliphaticAtom(param1));
     }
     if (type.equalsIgnoreCase("chainatom")) {
         return new Boolean(isChainAtom(param1));
     }
     if (type.equalsIgnoreCase("ringatom")) {
         return new Boolean(isRingAtom(param1));
     }
     if (type.equalsIgnoreCase("asymmetricatom")) {
         return new Boolean(isAsymmetricAtom(param1));
     }
     if (type.equalsIgnoreCase("smallestatomringsize")) {
         return new Integer(getSmallestAtomRingSize(param1));
     }
     if (type.equalsIgnoreCase("largestatomringsize")) {
         return new Integer(getLargestAtomRingSize(param1));
     }
     if (type.equalsIgnoreCase("shortestpath")) {
         // Pair types read atom1 and atom2, which come from configure's "atoms" property or from
         // getValueByIndex, not from param1; a value of -1 in either means no pair was given.
         if (atom1 < 0 || atom2 < 0) {
            throw new PluginException("Atoms are not set:\n"
                    + "atom1="+atom1+", atom2="+atom2);
         }
         return new Integer(getShortestPath(atom1, atom2));
     }
     if (type.equalsIgnoreCase("connected")) {
         if (atom1 < 0 || atom2 < 0) {
            throw new PluginException("Atoms are not set:\n"
                    + "atom1="+atom1+", atom2="+atom2);
         }
         return new Boolean(isConnected(atom1, atom2));
     }
     if (type.equalsIgnoreCase("connectedgraph")) {
         return new Boolean(isConnectedGraph());
     }
     if (type.equalsIgnoreCase("bondtype")) {
         if (atom1 < 0 || atom2 < 0) {
            throw new PluginException("Bond atoms are not set:\n"
                    + "atom1="+atom1+", atom2="+atom2);
         }
         // A -1 from the bond table means the two atoms are not bonded, and that -1 is returned in
         // place of a bond order.
         int bond = getBondIndex(atom1, atom2);
         if (bond == -1) {
             return new Integer(-1);
         }
         return new Integer(getBondType(bond));
     }
     if (type.equalsIgnoreCase("chainbond")) {
         if (atom1 < 0 || atom2 < 0) {
             throw new PluginException("Bond atoms are not set:\n"
                     + "atom1="+atom1+", atom2="+atom2);
         }
         int bond = getBondIndex(atom1, atom2);
         if (bond == -1) {
             // An unbonded pair is reported as false for the chain, ring and rotatable bond flags
             // alike.
             return Boolean.FALSE;
         }
         return new Boolean(isChainBond(bond));
     }
     if (type.equalsIgnoreCase("ringbond")) {
         if (atom1 < 0 || atom2 < 0) {
             throw new PluginException("Bond atoms are not set:\n"
                     + "atom1="+atom1+", atom2="+atom2);
         }
         int bond = getBondIndex(atom1, atom2);
         if (bond == -1) {
             return Boolean.FALSE;
         }
         return new Boolean(isRingBond(bond));
     }
     if (type.equalsIgnoreCase("rotatablebond")) {
         if (atom1 < 0 || atom2 < 0) {
             throw new PluginException("Bond atoms are not set:\n"
                     + "atom1="+atom1+", atom2="+atom2);
         }
         int bond = getBondIndex(atom1, atom2);
         if (bond == -1) {
             return Boolean.FALSE;
         }
         return new Boolean(isRotatableBond(bond));
     }
     if (type.equalsIgnoreCase("ringcountofsize")) {
         return new Integer(getRingCountOfSize(param1));
     }
     if (type.equalsIgnoreCase("ringcountofatom")) {
         return new Integer(getRingCountOfAtom(param1));
     }
     
     // Reached when no branch above matched the name.
     throw new PluginException("Unknown type: "+ctype);
    } catch (LicenseException e) {
        throw new PluginException(e, 10);
    }
	 
    }

    /**
     * one value or property for a specified atom pair
     * @param type type of feature
     * @param molRef atom pair in "atom1-atom2" format
     * @see CalculatorPlugin#getValueByIndex(Object, String)
     */
    public Object getValueByIndex(Object type, String molRef)
    throws PluginException {
        // Parses molRef with the same "X-Y" rules as the atoms property and overwrites any pair
        // from configure; the new pair stays set for later calls.
        setAtoms(molRef);
        if (atom1 < 0 || atom2 < 0) {
            throw new PluginException("Atoms are not set:\n"
                    +"atom1="+atom1+", atom2="+atom2);
        }
        // param1 is 0 because the pair types read atom1 and atom2 instead.
        return getValueAt(type, 0);
    }

    /**
     * format results
     */
    public String formatResult(Object ctype, int index, Object val)
    throws PluginException {
        if (val instanceof Integer) {
            // Integer.MAX_VALUE is displayed as positive infinity through formatValue; other
            // integers fall through to toString.
            if (((Integer)val).intValue() == Integer.MAX_VALUE) {
                return formatValue(Double.POSITIVE_INFINITY);
            }
        } else if (val instanceof Double) {
            // Doubles, including NaN from an unmapped atom's steric effect index, go through
            // formatValue; Booleans use toString.
            return formatValue(((Double)val).doubleValue());
        }
        return val.toString();
    }

    /**
     * input count
     * @param type the requested feature type
     * @return the atom count for atom-wise types, 1 otherwise
     * @see CalculatorPlugin#getInputCount(Object)
     */
    public int getInputCount(Object type) {
        // Atom-wise types take one input per mappable atom, e.g. 12 inputs for a molecule with 12
        // mappable atoms; molecule-wide and pair types take a single input.
        return (getOutputCount(type) == 1)?getMappableAtomCount():1;
    }

    /**
     * @see CalculatorPlugin#getOutputCount(Object)
     */
    public int getOutputCount(Object type) {
	 String ctype = type.toString();
	 // Eleven names count as atom-wise and return 1 (marked N); every other name, including
	 // unknown ones and the atom-pair types, returns 2 (marked S). These values decide which
	 // result method writes each type, so a new atom-wise type has to be listed here as well as
	 // handled in getValueAt.
	 if (ctype.equalsIgnoreCase("aromaticAtom")
	     || ctype.equalsIgnoreCase("aliphaticAtom")
	     || ctype.equalsIgnoreCase("chainAtom")
	     || ctype.equalsIgnoreCase("ringAtom")
	     || ctype.equalsIgnoreCase("asymmetricAtom")
	     || ctype.equalsIgnoreCase("largestAtomRingSize")
	     || ctype.equalsIgnoreCase("smallestAtomRingSize")
	     || ctype.equalsIgnoreCase("distanceDegree")
	     || ctype.equalsIgnoreCase("eccentricity")
	     || ctype.equalsIgnoreCase("stericEffectIndex")
	     || ctype.equalsIgnoreCase("ringCountOfAtom")) {
            return 1; // N
        }
        return 2; // S
    }

    /**
     * @see CalculatorPlugin#getInputObjects()
     */
    public Object[] getInputObjects() {
        // Returns the types array itself, so callers iterate the list set by configure, or the
        // defaults if configure set none.
        return types;
    }

    /**
     * @see CalculatorPlugin#toDisplayString(Object)
     */
    public String toDisplayString(Object type) {
        // Matching uses the lowercased name; a name not listed falls back to the original text
        // with its case kept.
        String typeStr = type.toString().toLowerCase();
        
        if (typeStr.equals("atomcount")) {
            return "Atom count";
        } else if (typeStr.equals("aliphaticatomcount")) {
            return "Aliphatic atom count";
        } else if (typeStr.equals("aromaticatomcount")) {
            return "Aromatic atom count";
        } else if (typeStr.equals("bondcount")) {
            return "Bond count";
        } else if (typeStr.equals("aliphaticbondcount")) {
            return "Aliphatic bond count";
        } else if (typeStr.equals("aromaticbondcount")) {
            return "Aromatic bond count";
        } else if (typeStr.equals("rotatablebondcount")) {
            return "Rotatable bond count";
        } else if (typeStr.equals("ringcount")) {
            return "Ring count";
        } else if (typeStr.equals("aliphaticringcount")) {
            return "Aliphatic ring count";
        } else if (typeStr.equals("aromaticringcount")) {
            return "Aromatic ring count";
        } else if (typeStr.equals("heteroringcount")) {
            return "Hetero ring count";
        } else if (typeStr.equals("heteroaromaticringcount")) {
            return "Heteroaromatic ring count";
        } else if (typeStr.equals("carboringcount")) {
            return "Carbo ring count";
        } else if (typeStr.equals("carboaromaticringcount")) {
            return "Carboaromatic ring count";
        } else if (typeStr.equals("ringatomcount")) {
            return "Ring atom count";
        } else if (typeStr.equals("ringbondcount")) {
            return "Ring bond count";
        } else if (typeStr.equals("chainatomcount")) {
            return "Chain atom count";
        } else if (typeStr.equals("chainbondcount")) {
            return "Chain bond count";
        } else if (typeStr.equals("smallestringsize")) {
            return "Smallest ring size";
        } else if (typeStr.equals("largestringsize")) {
            return "Largest ring size";
        } else if (typeStr.equals("fusedringcount")) {
            return "Fused ring count";
        } else if (typeStr.equals("fusedaliphaticringcount")) {
            return "Fused aliphatic ring count";
        } else if (typeStr.equals("fusedaromaticringcount")) {
            return "Fused aromatic ring count";
        } else if (typeStr.equals("asymmetricatomcount")) {
            return "Asymmetric atom count";
        } else if (typeStr.equals("cyclomaticnumber")) {
            return "Cyclomatic number";
        } else if (typeStr.equals("aromaticatom")) {
            return "Aromatic atom";
        } else if (typeStr.equals("chainatom")) {
            return "Chain atom";
        } else if (typeStr.equals("ringatom")) {
            return "Ring atom";
        } else if (typeStr.equals("asymmetricatom")) {
            return "Asymmetric atom";
        } else if (typeStr.equals("plattindex")) {
            return "Platt index";
        } else if (typeStr.equals("randicindex")) {
            return "Randic index";
        } else if (typeStr.equals("balabanindex")) {
            return "Balaban index";
        } else if (typeStr.equals("distancedegree")) {
            return "Distance degree";
        } else if (typeStr.equals("eccentricity")) {
            return "Eccentricity";
        } else if (typeStr.equals("hararyindex")) {
            return "Harary index";
        } else if (typeStr.equals("hyperwienerindex")) {
            return "Hyper wiener index";
        } else if (typeStr.equals("szegedindex")) {
            return "Szeged index";
        } else if (typeStr.equals("wienerindex")) {
            return "Wiener index";
        } else if (typeStr.equals("wienerpolarity")) {
            return "Wiener polarity";
        } else if (typeStr.equals("stericeffectindex")) {
            return "Steric effect index";
        } else if (typeStr.equals("smallestatomringsize")) {
            return "Smallest ring size of atom";
        } else if (typeStr.equals("largestatomringsize")) {
            return "Largest ring size of atom";
        } else if (typeStr.equals("shortestpath")) {
            return "Shortest path";
        } else if (typeStr.equals("connected")) {
            return "Connected";
        } else if (typeStr.equals("aliphaticatom")) {
            return "Aliphatic atom";
        } else if (typeStr.equals("connectedgraph")) {
            return "Connected graph";
        } else if (typeStr.equals("bondtype")) {
            return "Bond type";
        } else if (typeStr.equals("distancecount")) {
            return "Distance count";
        } else if (typeStr.equals("chainbond")) {
            return "Chain bond";
        } else if (typeStr.equals("ringbond")) {
            return "Ring bond";
        } else if (typeStr.equals("rotatablebond")) {
            return "Rotatable bond";
        } else if (typeStr.equals("ringcountofsize")) {
            return "Ring count of size";
        } else if (typeStr.equals("ringcountofatom")) {
            return "Ring count of atom";
        }
        return type.toString();
    }

    /**
     * @see CalculatorPlugin#isApplicable()
     */
    public boolean isApplicable() throws PluginException {
        // Every molecule passes this stage; rejection happens in checkMolecule.
        return true;
    }

    /**
     * @see CalculatorPlugin#getResultMolecule()
     */
    public Molecule getResultMolecule() throws PluginException {
        // Only types with output count 2 become properties. Each is computed with param1 set to 0
        // and stored under its type name as formatted text, e.g. "ringcount" with value "3". Pair
        // types throw here when atom1 or atom2 is unset.
        Molecule m = getWorkingCopy();
        for (int i=0; i<types.length; i++) {
            Object type = types[i];
            if (getOutputCount(type) == 2) { // S
                Object val = getValueAt(type, 0);
                m.setProperty(type.toString(), formatResult(type, 0, val));
            }
        }
        // null signals that the copy has no properties after the loop, e.g. when every selected
        // type is atom-wise and the copy had none to begin with.
        return (m.getPropertyCount() > 0)?m:null;
    }

    /**
     * @see CalculatorPlugin#getResultMolecules()
     */
    public Molecule[] getResultMolecules() throws PluginException {
        ArrayList list = new ArrayList();
        // The molecule-wide result, when non-null, comes first in the returned array.
        Molecule main = getResultMolecule();
        if (main != null) {
            list.add(main);
        }
        for (int i=0; i<types.length; i++) {
            Object type = types[i];
            // Each atom-wise type gets its own working copy: the type name is set as an empty
            // property to mark it, and each atom's extra label holds the formatted value for that
            // atom.
            if (getOutputCount(type) == 1) { // N
                Molecule c = getWorkingCopy();
                c.setProperty(type.toString(), "");
                // Atoms are visited from the last index down to 0; each index goes through
                // getValueAt, which maps it before querying the analyser. The cast holds because
                // formatResult is declared to return a String.
                for (int ai=c.getAtomCount()-1; ai>=0; ai--) {
                    Object val = getValueAt(type, ai);
                    val = formatResult(type, ai, val);
                    c.getAtom(ai).setExtraLabel((String) val);
                }
                list.add(c);
            }
        }
        // null rather than an empty array when no type produced a molecule.
        if (list.size() == 0) {
            return null;
        }
        Molecule[] mols = new Molecule[list.size()];
        list.toArray(mols);
        return mols;
    }

    public String getHelpText() {
        // Help text is given only when no type is selected; otherwise the method returns null.
        return (types == null || types.length == 0)
        ?noTypeMessage:null;
    }

}
