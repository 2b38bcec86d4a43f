package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class Ionizer {

	// bounds for defining an ionizable site
	// now acid pKa must be < upperLimit
	// and basic pKa must be > lowerLimit
	public double lowerLimit = -10.0;
	public double upperLimit = 20.0;
	private int maxSites = 8;

	private int siteCount, siteAtoms[];
	public int stateCount; //the number of all possible states
	/**
	 * Bit k set means site k is ionized. States are numbered by their count of ionized sites.
	 */
	private int stateMasks[];
	/**
	 * One row per level: [level, first state, last state].
	 */
	private int levelTable[][];
	private int siteCharges[]; // -1 or 1
	public boolean distributionReady=false;
	private int stateOrder[]; //array contains the index of states in order
	private double stateFractions[] = null; //the percentage of states

	private double sitePkas[] = null;
	private int siteTypes[] = null;
	private int atomMap[] = null; // the connection between ionizable sites and atoms

	// pka type definitions
	public static final int ACIDIC = -1;
	public static final int BASIC = 1;
	public static final int NEUTRAL = 0;
	protected pKa pkaCalc;

	// special molecule that behaves as the original one +
	// ionizable H-s are removed
	protected Molecule workMolecule = null;
	public boolean presetMode = false;

	private double stateShifts[] = null;
	private int stateLevels[] = null;
	public boolean reduced = false;

	private double candidatePkas[];
	private double altPkas[];
	private int altSiteTypes[];
	public int initialSiteCount = 0;

	private double pHProfile[][] = null;
	private boolean profileEnabled = false;
	private boolean profileReady = false;
	private double phStart = 0.0;
	private double phEnd = 14.0;
	private double phStep = 1.0;
	private int phSteps;
	private double phValues[] = null;
	private double cachedValues[] = null;
	private boolean degenerate = false;
	double symmetryWeights[] = null;

	private double netCharges[] = null;
	public double isoelectricPoint = Double.NaN;

	private int totalSites = 0;
	double tieTolerance = 0.001;

	private int basicSiteCount = 0;
	private int acidicSiteCount = 0;

	double temperature = 298.0;

	boolean error, complexState, unusedFlag, firstFlag, secondFlag;
	public static final int DOUBLE_TYPE = 2;
	public static final int SINGLE_TYPE = 1;
	public static final int NO_TYPE = 0;
	boolean correcting = false;
	boolean chargeAssigned = false;
	boolean ionizable;
	boolean polyprotic;
	double ph = 7.4;
	boolean limitSites = false;
	boolean overflowed = false;
	boolean forceRecalc = false;

	Molecule molecule;

	public Ionizer() {
	}

	////////////////////////////////////////////////////////////////

	public void setMolecule(Molecule m) {
		molecule = m;
		workMolecule = (Molecule) m.clone();
		error = false;
	}

	public Molecule getMolecule() {
		return molecule;
	}

	public void setMaxSites(int m) {
		maxSites = m;
	}

	public int getMaxSites() {
		return maxSites;
	}

	public boolean isReduced() {
		return reduced;
	}

	public void setLimitSites(boolean men) {
		limitSites = men;
	}

	public boolean isOverflowed() {
		return overflowed;
	}

	public void setForceRecalc(boolean a) {
		forceRecalc = a;
	}
	
	public boolean isError() {
		return error;
	}
    
    public int getInitialSiteCount(){
        return initialSiteCount;
    }

	// setting the lower and upper limits of pKa values that significantly
	// affect the ionization ratio of a compound.
	public void setLowerLimit(double v) {
		lowerLimit = v;
	}

	public void setUpperLimit(double s) {
		upperLimit = s;
	}

	// turning the manual site selection option on
	public void setPresetMode(boolean ab) {
		presetMode = ab;
	}

	public void setTemperature(double k) {
		temperature = k;
	}
	
	public double getTemperature() {
		return temperature;
	}

	public double getSitePka(int i) {
		return adjustForTemperature(i, sitePkas[i]);
	}

	public double getStatePka(int i, int a) {
		// a: 1 or -1 for basic and acidic sites respectively
		int siteType = getSiteType(i);
		double pKa = Double.NaN;
		if (siteType != 0) {
			if (a == siteType) {
				pKa = sitePkas[i];
			} else if (altPkas[i] != Double.NaN) {
				pKa = altPkas[i];
			}
		}
		return adjustForTemperature(i, pKa);
	}

	public int getSiteType(int i) {
		return siteTypes[i];
	}

	public int getAltSiteType(int i) {
		return altSiteTypes[i];
	}

	/**
	 * Returns NaN when no atom has a value, rather than the 1e100 sentinel.
	 */
	protected double getMinPka() {
		// this method returns the lowest pKa value
		int total = workMolecule.getAtomCount();
		double min = 1.e100;
		int flag = 0;

		for (int i = 0; i < total; i++) {
			double pKa = getStatePka(i, -1);
			if (!Double.isNaN(pKa) && min > pKa) {
				min = pKa;
				flag = 1;
			}
		}
		if (flag == 0)
			min = Double.NaN;

		return min;
	}
	
	private double adjustForTemperature(int i, double pKa) {
		double result = pKa;
		if (getSiteType(i) == BASIC) {
			// Scales the distance from a fixed pivot (0.9 basic, 4.3 acidic) by 298/temperature.
			// At 298 the value is unchanged; at 596 a basic 10.9 becomes 5.9.
			result = (298.0 / temperature) *(pKa - 0.9) + 0.9; 
		} else if (getSiteType(i) == ACIDIC) {
			result = (298.0 / temperature) * (pKa - 4.3) + 4.3; 
		}
		return result;
	}
	
	public boolean isPkaRangeSmall() {
		
		if (getMaxPka() - getMinPka() > -2.0)
			return true;
		
		return false;
	}

	protected double getMaxPka() {
		// this method returns the highest pKa value
		int total = workMolecule.getAtomCount();
		double max =  -1.e100; 
		int flag = 0;

		for (int i = 0; i < total; i++) {
			double pKa = getStatePka(i, 1);
			if (!Double.isNaN(pKa) && pKa > max) {
				max = pKa;
				flag = 1;
			}
		}
		if (flag == 0)
			max = Double.NaN;

		return max;
	}

	/**
	 * Numbers the states level by level. For three sites: 1=001, 2=010, 3=100, then 4=011, 5=101,
	 * 6=110, and 7=111. levelTable rows then hold [1,1,3], [2,4,6] and [3,7,7]. With no sites only
	 * state 0 exists.
	 */
	public void enumerateStates() {
		resetState();
		if (overflowed)	
			return;
		if (pkaCalc.empty)
			return;

		if (siteCount == 0) {

		} else {
			int k = siteCount;
			int p = 0;
			int s = 1;
			int n = 1;
			int l[] = {0, 0, 0};
			for (int i = 0; i < k; i++) {
				setStateBit(i, n++);
			}
			p++;
			setLevelEntry(s++, p, n - 1);
			for (int i = 2; i < k; i++) { //siteCount
				l = getLevelEntry(i - 1);
				p = l[2] - l[1] + 1;
				for (int j = 0; j < p; j++) {
					int b = j + l[1];
					// Adding only sites above the current highest set bit makes every subset
					// appear exactly once.
					for (int m = (getTopSite(b)) + 1; m < siteCount; m++) {
						copyStateMask(b, n);
						setStateBit(m, n);
						n++;
					}
				}
				int lastState = l[2];
				int topState = n - 1; //topState - firstState >=0
				setLevelEntry(s, lastState + 1, topState);
				s++;
			}
			if (siteCount > 1) {
				int lastState = stateCount - 1;
				int firstState = n;
				int topState = n;
				// The all-ionized state has index 2^siteCount - 1, which is also the mask with
				// every site bit set.
				stateMasks[lastState] = lastState;
				setLevelEntry(siteCount, firstState, topState);
			}
		}
		stateMasks[0] = 0;
		setLevelEntry(0, 0, 0);
	}

	private void setStateBit(int site, int state) {

		int value = (int)Math.pow(2.,(double)site);
		stateMasks[state] = stateMasks[state] | value;
	}

	private void setLevelEntry(int level, int first, int top) {

		levelTable[level][0] = level;
		levelTable[level][1] = first;
		levelTable[level][2] = top;
	}

	private int[] getLevelEntry(int level) {
		int i = 0;

		while (levelTable[i][0] != level)
			i++;
		return (levelTable[i]);
	}

//	get the order of the highest set bit in stateCode
	private int getTopSite(int state) {
		int flag = 1;
		int mask = stateMasks[state];
		int site = 0;

		// Only the lowest maxSites bits are scanned. A mask of 0 and a mask with only bit 0 both
		// return 0.
		for (int i = 0; i < maxSites; i++) {
			site = ((mask & flag) == flag) ? i : site;
			flag = 2 * flag;
		}

		return site;
	}

	private void copyStateMask(int source, int target) {

		stateMasks[target] = stateMasks[source];
	}

    public int getSiteCount(){
        return siteCount;
    }

	/**
	 * Index 0 holds the basic value and index 1 the acidic one, and the other slot is NaN. With b
	 * false, the calculator's last results are reused. acidMode and calculated are cleared once
	 * used, so a substitution applies only once.
	 */
	public double[] getPkaPair(int state, int site, boolean b) {
		// returns the pka of the state state
		if (b) {
			pkaCalc.loadMolecule(buildStateMolecule(state));
			pkaCalc.run();
		}
		double pkas[] = {0., 0.};

		if (siteCharges[site] == 1) { // basic pka case
			pkas[1] = Double.NaN;
			pkas[0] = pkaCalc.getBasicPka(siteAtoms[site]);
		} else { //if (siteCharges[site] == -1) // acidic pka case
			pkas[0] = Double.NaN;
			pkas[1] = pkaCalc.getAcidPka(siteAtoms[site]);
		}
		// if it affects the type of the of the site, type correction is necessary
		if (pkaCalc.acidMode && !Double.isNaN(pkas[0])) {
			pkas[0] = candidatePkas[site];
			pkaCalc.acidMode = false;
		}
		if (pkaCalc.calculated && !Double.isNaN(pkas[1])) {
			pkas[1] = candidatePkas[site];
			pkaCalc.calculated = false;
		}

		return pkas;
	}

    public void computeSitePkas(double pH){
        // assigning the pka values to the relevant sites and then to the proper atoms
        atomMap = new int[workMolecule.getAtomCount()];
		if(!distributionReady)
			return;
        double ln10 = Math.log(10.);
        double h = 0.;
        double oh = 0.;
        int xIonizations = 0;
        int bothTypes = 0;
        int bOverA = 0;
        int aOverB = 0;
        int refIndex = 1;
        double fraction = Math.pow(10., -pH);

        // The fully ionized state gives the total numbers of acidic (p[0]) and basic (p[1]) sites.
        // These select one of the three counting schemes below.
        int[] p = getChargeCounts(stateCount - 1);
        xIonizations = p[0];
        if (p[0] > 0 && p[1] > 0) // the molecule is both acidic and basic
            bothTypes = 1;
        else if (p[0] == siteCount) // the molecule is acidic only
            bOverA = 1;
        else // the molecule is basic only
            aOverB = 1;
        // calculation of the pka for each site in an increasing order
        // of site-protonation number
        for (int i = 0; i < siteCount; i++){
            h = 0.; oh = 0.;
            // summing up the fraction of species with a certain protonation state
            for (int j = 0; j < stateCount; j++) {
                p = getChargeCounts(j);
                if (bothTypes != 0) {
                    if (p[0] - p[1] == xIonizations)
                        h = h + stateFractions[j];
                    if (p[0] - p[1] == xIonizations - 1)
                        oh = oh + stateFractions[j];
                } else if (bOverA != 0) {
                    if (refIndex == p[0])
                        h = h + stateFractions[j];
                    else if (p[0] == refIndex - 1)
                        oh = oh + stateFractions[j];
                } else if (aOverB != 0) {
                    if (refIndex == p[1])
                        oh = oh + stateFractions[j];
                    else if (p[1] == refIndex - 1)
                        h = h + stateFractions[j];
                }
            }
            // This is pKa = pH - log10(h/oh). At pH 7, h equal to oh gives 7, and h ten times oh
            // gives 6. A zero h gives +Infinity, a zero oh gives -Infinity, and both zero give
            // NaN.
            sitePkas[i] = -Math.log(fraction * h / oh) / ln10;
            xIonizations--;
            refIndex++;
        }
        // Up to here the values are in site order. mapSitesToAtoms pairs each one with an atom,
        // and the loops below move them to atom indices, so sitePkas, siteTypes and altPkas are
        // afterwards all read by atom index. acount entries are written, so sitePkas must be at
        // least as long as the atom count.
        mapSitesToAtoms();
        int acount = workMolecule.getAtomCount();
        double pkas[] = new double[acount];
        for (int i = 0; i < acount; i++)
            pkas[i] = Double.NaN;
        for (int i = 0; i < siteCount; i++) {
            pkas[atomMap[i]] = sitePkas[i];
            sitePkas[i] = 0.;
        }
        for (int i = 0; i < acount; i++) {
            sitePkas[i] = pkas[i];
        }
        // The limits are skipped while profile output is enabled. The site type is reset to 0 only
        // for primary values; alternative values are just cleared.
        if (!profileEnabled) {
            for (int i = 1; i <= acount; i++) {
				if (sitePkas[i - 1] < lowerLimit && siteTypes[i - 1] == 1) {
					sitePkas[i - 1] = Double.NaN;
					siteTypes[i - 1] = 0;
				}
				if (sitePkas[i - 1] > upperLimit && siteTypes[i - 1] == -1) {
					sitePkas[i - 1] = Double.NaN;
					siteTypes[i - 1] = 0;
				}
				if (altPkas[i - 1] < lowerLimit && altSiteTypes[i - 1] == 1) {
					altPkas[i - 1] = Double.NaN;
				}
				if (altPkas[i - 1] > upperLimit && altSiteTypes[i - 1] == -1) {
					altPkas[i - 1] = Double.NaN;
				}
            }
        }
    }

    /**
     * Returns the sum of C(n,i)*(n-i), which is n*2^(n-1), the number of single-site steps between
     * states. n=3 gives 3+6+3=12.
     */
    private int countPossibleStates() {
        int z=0; int d=1;
        for (int i = 0; i < siteCount; i++) {
            // d*(siteCount+1-i) is always divisible by i, so d stays an exact binomial
            // coefficient.
            d = ((i == 0) ? 1 : (d * (siteCount + 1 - i) / i));
            z += d * (siteCount - i);
        }
        return z;
    }

    /**
     * Takes each finite macroscopic pKa in order and evaluates the fractions at a pH equal to it.
     * The still unmapped site whose summed ionized percentage is closest to 50 gets that slot of
     * atomMap. NaN values use no slot.
     */
    private void mapSitesToAtoms() {
        int siteIndex = 0, site = 0, flag;
        double percent = 50.0, ph, closest, absDelta;
        double o[] = new double[siteCount];
        boolean mapped[] = new boolean[siteCount];
        int p[] = new int[siteCount];
        for (int i = 0; i < siteCount; i++)
            mapped[i] = false;
        if (degenerate || profileEnabled)
            symmetryWeights = new double[stateCount];
        if (degenerate)
            computeSymmetryWeights();
        for (int i = 0; i < siteCount; i++) {
            if (!Double.isNaN(sitePkas[i])) {
                ph = sitePkas[i];
                // Ratios must be rebuilt before getStateFractions turns them into percentages. In
                // the reverse order, percentages would be read as ratios.
                computeFractionsAtPh(ph);
                getStateFractions(ph);
                closest = 1.e10;
                for (int j = 0; j < siteCount; j++) {
                    p[j] = siteAtoms[j];
                    flag = (int)Math.pow(2., j);
                    for (int k = 0; k < stateCount; k++) {
                        if ((stateMasks[k] & flag) == flag) {
                            if (degenerate) {
                                o[j] = o[j] + symmetryWeights[k] * stateFractions[k];
                            } else {
                                o[j] = o[j] + stateFractions[k];
                            }
                        }
                    }
                    // o[j] is a percentage, so 50 marks half ionization. It is cleared before the
                    // next site.
                    o[j] = percent - o[j];
                    absDelta = Math.abs(o[j]);
                    if (absDelta < closest) {
                        if (!mapped[j]) {
                            closest = absDelta;
                            atomMap[siteIndex] = p[j];
                            site = j;
                        }
                    }
                    o[j] = 0.;
                }
                mapped[site] = true;
                siteIndex++;
            }
        }
    }

    // returns the 1-based position of the only differing site of two states,
    // or 0 if the states differ in more or less than one site
    private int findSingleDifference(int least, int most) {
        int flag = 1;
        int atomIndex = 0;
        int difference = 0;
        int position = 1;

        for (int i = 0; i < maxSites; i++){
            if(((stateMasks[least] & flag) == flag) != ((stateMasks[most] & flag) == flag)){
                difference += 1;
                atomIndex = position;
            }
            flag = 2 * flag;
            position++;
        }
        return (difference == 1) ? atomIndex : 0;
    }

	// works on the siteCharges array and calculates
	// the number of acidic and basic sites contained in the structure
    public int[] getChargeCounts(int state) {

        int flag = 1;
        int a = 0;
        int b = 0;
        int p[];
        for (int i = 0; i < maxSites; i++) {
            if((stateMasks[state] & flag) == flag) {
                if (siteCharges[i] == -1)
                    a++;
                else if (siteCharges[i] == 1)
                    b++;
            }
            flag = 2 * flag;
        }
        p = new int[2];
        p[0] = a;
        p[1] = b;
        return p;
    }

    public Molecule buildStateMolecule(int state){
		if(!pkaCalc.empty) {
			Molecule m1 = (Molecule) this.workMolecule.clone();
			m1 = applyStateCharges(m1, this.stateMasks[state]);
			return m1;
		} else {
			return (Molecule) this.workMolecule.clone();
		}
	}

	// applying the ionization of the sites set in the state code to the molecule
	private Molecule applyStateCharges(Molecule m, int stateCode){
		int flag = 1;
		for(int i=0; i<maxSites; i++){
			if((stateCode & flag) == flag){
				if(siteCharges[i] == 1)
					protonateAtom(siteAtoms[i], 1, m);
				else
					deprotonateAtom(siteAtoms[i], -1, m);
			}
			flag = flag * 2;
		}
		return m;
	}

	// adding a hydrogen to the atom's implicit-H-count and
	// setting the atom's charge value accordingly
	private void protonateAtom(int atomIdx, int sign, Molecule m) {

		MolAtom atom = m.getAtom(atomIdx);
		// Carbon atoms are never protonated.
		if (atom.getAtno() != 6) {
			int p = atom.getImplicitHcount();
			atom.setImplicitHcount(p+1);
			atom.setCharge(sign);
		}
	}

	// removing a hydrogen from the atom's implicit-H-count and
	// setting the atom's charge value accordingly
	private void deprotonateAtom(int atomIdx, int sign, Molecule m) {

		MolAtom atom = m.getAtom(atomIdx);
		int p = atom.getImplicitHcount();
		// Without an implicit H the error flag is set, but the charge is still applied.
		if (p != 0)
			atom.setImplicitHcount(p-1);
		else
			error = true;
		atom.setCharge(sign);
	}

    public int getStateCount(){
        if(pkaCalc.empty) {
            return 0;
        } else {
            return stateCount;
        }
    }

    public int[] getSiteAtoms() {
		return siteAtoms;
	 }

	// works out that how many acidic and basic sites are ionized in the molecular form represented by state.
	public int countIonizedSites(int state) {
		int k = stateMasks[state];
		int flag = 1;
		int count = 0;
		for (int i = 0; i < maxSites; i++){
			count += ((k & flag) == flag) ? 1 : 0;
			flag = 2 * flag;
		}
		return count;
	}

	/**
	 * Values match DOUBLE_TYPE, SINGLE_TYPE and NO_TYPE; firstFlag takes priority.
	 */
	protected int getFlagType() {
		if (complexState) {
			if (firstFlag)
				return (2);
			if (secondFlag)
				return (1);
		}

		return (0);
	}

	private void setIonizable(boolean af){
		ionizable = af;
		return;
	}

	public boolean isIonizable(){
		return ionizable;
	}

	private void setPolyprotic(boolean aa){
		polyprotic = aa;
	}

	public boolean isPolyprotic(){
		return polyprotic;
	}

 	public boolean isComplexState() {
 		return complexState;
 	}

	public void resetState() {
		complexState = false;
		secondFlag = false;
		firstFlag = false;
		chargeAssigned = false;
		prepareSites();
		if (pkaCalc.empty) {
			return;
		}
		setIonizable(pkaCalc.changed);
		setPolyprotic(pkaCalc.hasDoubleCharge);
	}

	/**
	 * workMolecule is neutralized before the calculator is built on it. In preset mode sites are
	 * collected a second time after applyAtomRules, so the site arrays match the calculator's
	 * state after the rules.
	 */
	private void prepareSites() {
		reduced = false;
		degenerate = false;
		siteCount = 0;
		overflowed = false;
		if (!presetMode)
			neutralizeMolecule(workMolecule);
		setDistributionReady(false);
		pkaCalc = new pKa(workMolecule);
		pkaCalc.run();
		if (pkaCalc.hasInvalidSite()) {
			error = true;
		}
		sitePkas = new double[pkaCalc.siteCount];
		siteTypes = new int[pkaCalc.siteCount];
		candidatePkas = new double[pkaCalc.siteCount];
		altPkas = new double[pkaCalc.siteCount];
		altSiteTypes = new int[pkaCalc.siteCount];
		for (int i = 0; i < pkaCalc.siteCount; i++) {
			sitePkas[i] = Double.NaN;
			siteTypes[i] = 0;
			altPkas[i] = Double.NaN;
			altSiteTypes[i] = 0;
		}
		if (pkaCalc.empty) {
			return;
		} else {
			if (presetMode) {
				if (forceRecalc)
					pkaCalc.setForced(true);
				collectIonizableSites();
				buildSiteArrays();
				pkaCalc.loadSites(candidatePkas, siteAtoms);
				pkaCalc.applyAtomRules();
				collectIonizableSites();
				buildSiteArrays();
				reduced = false;
			} else {
				if (forceRecalc)
					pkaCalc.setForced(true);
				collectIonizableSites();
				// With limitSites, too many sites give no states at all. siteCount becomes 0 and
				// overflowed is set, which makes enumerateStates return early.
				if (siteCount > maxSites && this.limitSites) {
					this.siteCount = 0;
					this.overflowed = true;
					return;
				}
				buildSiteArrays();
			}
		}
		initialSiteCount = siteCount;
		if (!presetMode) {
			reduced = (siteCount > maxSites) ? true : false;
			if (reduced) {
				// Without limitSites, sortSitesByRules ranks the sites and cuts siteCount to
				// maxSites.
				sortSitesByRules(candidatePkas);
			}

			// allocating memory for the state masking bit sequences and
			// the arrays containing the information about the state levels
			stateCount = (int) Math.pow(2., (double) siteCount);
			stateMasks = new int[stateCount];
			levelTable = new int[siteCount + 1][3];

			sortSitesByPka(candidatePkas);
			pkaCalc.loadSites(candidatePkas, siteAtoms);
			pkaCalc.applyAtomRules();
			addPkaOffsets();
		}
		updateTotalSites();
	}

	private void collectIonizableSites() {
		siteCount = 0;
		basicSiteCount = 0;
		acidicSiteCount = 0;
		// ph is 7.4 unless getMoleculeAtPh changed it.
		double milestone = ph;
		for (int i = 0; i < pkaCalc.siteCount; i++) {
			double pKa = pkaCalc.getAcidPka(i);
			double pKb = pkaCalc.getBasicPka(i);
			boolean b = false;
			boolean a = false;
			// Any comparison with NaN is false, so only the value that is present can qualify. If
			// it fails its limit, the atomInfo or atomData entry is set to -1.
			if (Double.isNaN(pKb) || Double.isNaN(pKa)) {
				if (pKb > lowerLimit) {
					a = true;
					acidicSiteCount++;
				} else if (pKa < upperLimit) {
					b = true;
					basicSiteCount++;
				} else if (!Double.isNaN(pKb)) { //defaulttych allapotba kerulnek
					pkaCalc.atomInfo[i][0] = -1; // az apolar szenek...
				} else if (!Double.isNaN(pKa)) {
					pkaCalc.atomData[i][0] = -1;
				}
			} else {
				// Both values are present, so ph is compared with (pKa+pKb)/2. With ph 7.4, pKa 4
				// and pKb 9, 14.8 - 13 > 0 selects the first branch. The type not taken goes to
				// altPkas/altSiteTypes, and both counters are incremented.
				if (2 * milestone - (pKb + pKa) > 0.0) {
					//basic
					if (pKa < upperLimit) {
						b = true;
						basicSiteCount++;
						altPkas[i] = pKb;
						altSiteTypes[i] = 1;
						acidicSiteCount++;
					} else if (pKb > lowerLimit) {
						a = true;
						acidicSiteCount++;
						altPkas[i] = pKa;
						altSiteTypes[i] = -1;
						basicSiteCount++;
					}
				} else {
					//acidic
					if (pKb > lowerLimit) {
						a = true;
						acidicSiteCount++;
						altPkas[i] = pKa;
						altSiteTypes[i] = -1;
						basicSiteCount++;
					} else if (pKa < upperLimit) {
						b = true;
						basicSiteCount++;
						altPkas[i] = pKb;
						altSiteTypes[i] = 1;
						acidicSiteCount++;
					}
				}
			}
			// candidatePkas is packed in site order, while sitePkas and siteTypes are indexed by
			// atom.
			if (b == true) {
				if (presetMode)
					sitePkas[i] = pKa;
				siteTypes[i] = -1;
				candidatePkas[siteCount] = pKa;
				siteCount++;
			} else if (a == true) {
				if (presetMode)
					sitePkas[i] = pKb;
				siteTypes[i] = 1;
				candidatePkas[siteCount] = pKb;
				siteCount++;
			}
		}
	}

	private void buildSiteArrays() {
		siteAtoms = new int[siteCount];
		siteCharges = new int[siteCount];
		if (siteCount == 0) {
			return;
		}
		int k = 0;
		for (int i = 0; i < pkaCalc.siteCount; i++) {
			if (siteTypes[i] == -1) {
				siteAtoms[k] = i;
				siteCharges[k] = -1;
				k++;
			} else if (siteTypes[i] == 1) {
				siteAtoms[k] = i;
				siteCharges[k] = 1;
				k++;
			}
		}
	}

	private void updateTotalSites() {
		totalSites = pkaCalc.getIonizationCount();
	}

	protected void setCorrecting(boolean z) {
		correcting = z;
	}

	protected boolean isChargeAssigned() {
		return chargeAssigned;
	}

	private boolean tryDeprotonateAtom(int i) {
		// The atomData entry is set to -1 even when the atom has no H to remove; in that case
		// error is set and false returned.
		if (pkaCalc.atomData[i][5] == 1 && (pkaCalc.atomData[i][0] == 12 || pkaCalc.atomData[i][0] == 5)) {
			pkaCalc.atomData[i][0] = -1;
			MolAtom a = workMolecule.getAtom(i);
			int k = a.getImplicitHcount();
			if (k != 0) {
				a.setImplicitHcount(k-1);
				a.setCharge(-1);
				chargeAssigned = true;
				return true;
			} else
				error = true;
		}
		return false;
	}

	private void addPkaOffsets() {
		// adding the offsets of the pKa calculator to the alternative pKa values
		for (int i = 0; i < pkaCalc.siteCount; i++) {
			altPkas[i] = altPkas[i] + pkaCalc.pkaOffsets[i];
		}
	}

	//// getters

	public int getTotalSites() {
		// returns the number of ionized (charged) atoms the pKa calculator found in the molecule
		return totalSites;
	}
	// returns the pKa value of the atom with logical index i.

	protected double getPkaForAtom(int atomIdx) {
		int i = 0;
		// Throws ArrayIndexOutOfBoundsException when atomIdx is not a site atom.
		while (siteAtoms[i] != atomIdx)
			i++;
		return candidatePkas[i];
	}

	/**
	 * Ascending bubble sort that swaps siteAtoms, siteCharges and p together, so one index keeps
	 * naming one site. Values within 1e-8 of each other are ordered by calcConjugationTerm, and
	 * any such tie sets degenerate, which turns on symmetry weighting.
	 */
	private void sortSitesByPka(double p[]) {
		//swapping the configurations if necessary, in order to achieve an
		//ascending arrangement for the pKa values and the molecular
		//configurations.
		int bIndexes[] = new int[siteCount];
		double temp;
		int t;
		boolean swap;
		for (int i = 1; i < siteCount; i++) {
			for (int j = 0; j < siteCount - i; j++) {
				swap = false;
				if (Math.abs(p[j] - p[j + 1]) < 1.e-8) {
					swap = (pkaCalc.calcConjugationTerm(siteAtoms[j], 1, 1.) < pkaCalc.calcConjugationTerm(siteAtoms[j + 1], 1, 1.)) ? true : false;
					degenerate = true;
				} else {
					swap = (p[j] > p[j + 1]) ? true : false;
				}
				if (swap) {
					t = siteAtoms[j];
					siteAtoms[j] = siteAtoms[j + 1];
					siteAtoms[j + 1] = t;
					t = siteCharges[j];
					siteCharges[j] = siteCharges[j + 1];
					siteCharges[j + 1] = t;
					temp = p[j];
					p[j] = p[j + 1];
					p[j + 1] = temp;
				}
			}
		}
	}

	/**
	 * The key is 115 when both charges are 1, 85 when both are -1, 105 for (1,-1) and 95 for
	 * (-1,1). Charge-1 pairs end in descending order and charge -1 pairs in ascending order. Mixed
	 * pairs are swapped by comparing their sum with 14.80.
	 */
	private void sortSitesByRules(double p[]) {
		//swapping the configurations if necessary, in order to achieve an
		//ascending arrangement for the pKa values and the molecular
		//configurations.
		double temp;
		int t;
		boolean swap = false;
		for (int i = 1; i < siteCount; i++) {
			for (int j = 0; j < siteCount - i; j++) {
				switch (10 * siteCharges[j] + 5 * siteCharges[j + 1] + 100) {
					case 115: //both sites are basic
						swap = (p[j] < p[j + 1]) ? true : false;
						break;
					case 85: //both sites are acidic
						swap = (p[j] > p[j + 1]) ? true : false;
						break;
					case 105: //the lower site is acidic
						swap = ((14.80 - (p[j] + p[j + 1])) > 0.0) ? true : false;
						break;
					case 95: //the lower site is basic
						swap = ((14.80 - (p[j] + p[j + 1])) < 0.0) ? true : false;
						break;
				}
				if (swap) {
					t = siteAtoms[j];
					siteAtoms[j] = siteAtoms[j + 1];
					siteAtoms[j + 1] = t;
					t = siteCharges[j];
					siteCharges[j] = siteCharges[j + 1];
					siteCharges[j + 1] = t;
					temp = p[j];
					p[j] = p[j + 1];
					p[j + 1] = temp;
					swap = false;
				}
			}
		}
		// Keeps only the first maxSites sites after ranking; the arrays keep their full length.
		siteCount = maxSites;
	}

	public int getAcidicSiteCount() {
		// returns with the number of acidic sites in the molecule
		return acidicSiteCount;
	}

	public int getBasicSiteCount() {
		// returns with the number of basic sites in the molecule
		return basicSiteCount;
	}

	/**
	 * Any negative charge adds exactly one hydrogen; for example, charge -2 gains one H and ends
	 * at 0. A positive charge on an atom without implicit H is left unchanged.
	 */
	public void neutralizeMolecule(Molecule mol) {
		// filtering out the charged atoms of the molecule, and decreasing or increasing
		// the number of hydrogens accordingly
		int n = mol.getAtomCount();
		MolAtom a;
		double q;
		int k, atno;

		for (int i = 0; i < n; i++) {
			a = mol.getAtom(i);
			q = a.getCharge();
			atno = a.getAtno();
			if (atno == 8 || atno == 7 || atno == 16 || atno == 15 || (atno == 6 && q == -1.)) {
				if (q != 0.) {
					k = a.getImplicitHcount();
					if (q < 0.0) {
						a.setImplicitHcount(k+1);
						a.setCharge(0);
					} else if (k > 0){
						a.setImplicitHcount(k-1);
						a.setCharge(0);
					}
				}
			}
		}
	}

	/**
	 * site is a bitmask. The first state in index order containing all its bits is returned, and
	 * mask 0 matches state 0.
	 */
	public int findStateWithSite(int site) {
		// The method returns the index of the state that contains the site given
		for (int i = 0; i < stateCount; i++) {
			if ((stateMasks[i] & site) == site)
				return i;
		}
		return 0;
	}

	/**
	 * Computes the raw ratio of state index to the ground state. The highest set bit is the site
	 * being added, and the other bits form the parent state. enumerateStates numbers every parent
	 * before its children, so the parent's ratio is already stored. Example, basic slot: parent
	 * ratio 1, pKa 9, pH 7 gives 10^-9 / 10^-7 = 0.01. Acidic slot: pKa 4 at pH 7 gives 10^-7 /
	 * 10^-4 = 0.001.
	 */
	public double computeStateRatio(int index, double ph, boolean b) {
		// calculates the acid-base concentration ratio x/y at
		// a given pH, x is the concentration of the given state
		int siteIndex = 0;
		int currentMask = 0;
		int tempSiteMask = 0;
		double abr[] = {0., 0.};
		int flag = 1;
		double h = Math.pow(10., -ph);
		double f = 0.;
		double value = 0;
		int referenceState = 0;

		for (int i = 0; i < maxSites; i++) {
			if ((stateMasks[index] & flag) == flag) {
				tempSiteMask = currentMask;
				siteIndex = i;
				currentMask = currentMask | flag;
			}
			flag = 2 * flag;
		}
		// For a single-bit state tempSiteMask is 0, which findStateWithSite maps to state 0.
		referenceState = findStateWithSite(tempSiteMask);
		// stateFractions is offset by one: the ratio of state k lives at k-1, and the ground
		// state's ratio is the implicit 1.
		f = referenceState == 0 ? 1. : stateFractions[referenceState - 1];
		value = f;
		abr = getPkaPair(referenceState, siteIndex, b);
		// if one of the pKa-s is rational, then the concentration of the lower-level state
		// is multiplied by 10^(-pKa) or 10^pKa, depending on the type of the site
		if (!Double.isNaN(abr[0])) {
			// stateShifts and stateLevels use the same k-1 offset. They let computeFractionsAtPh
			// rebuild the ratios at any pH without rerunning the calculator. If both slots are
			// NaN, neither array is written and the parent ratio is returned unchanged.
			stateShifts[index - 1] = abr[0];
			stateLevels[index - 1] = referenceState;
			value = f * Math.pow(10., -abr[0]) / h;
		}else if (!Double.isNaN(abr[1])) {
			// Acidic-slot values are stored minus 10000 so computeFractionsAtPh can tell the two
			// kinds apart with its -9000 threshold.
			stateShifts[index - 1] = abr[1] - 10000;
			stateLevels[index - 1] = referenceState;
			value = f * h / Math.pow(10., -abr[1]);
		}
		return value;
	}

	private void setDistributionReady(boolean z) {
		distributionReady = z;
	}

	/**
	 * States are processed in index order, so a parent's ratio is always stored before its
	 * children. getPkaPair reruns the calculator only when newReference is true: at the start of a
	 * level and after o reaches s. Other states reuse its last results.
	 */
	public void computeStateDistribution(double ph) {

		stateOrder = new int[stateCount];
		stateFractions = new double[stateCount];
		stateShifts = new double[stateCount];
		stateLevels = new int[stateCount];
		for (int i = 0; i < stateCount; i++)
			stateOrder[i] = i;

		// First step: the number of unionized and totally ionized states
		// is automatically calculated by default because of the level equations
		//  Second step: there is one monoionized state on the level 1,
		//  siteCount monoionized on the level siteCount-1 (it equals to
		//  siteCount-2+1 to each level, the final level consists of one state
		//  containing only ionized sites (only mono ionized sites in the neutral molecule).
		// Step 2i for 1<=i<=siteCount-1: each i-ionized state on each level plus one is
		//  available having one additional ionization in their offspring in terms of the
		//  acidic or basic sites available.
		// but calculations must be done in order of i-1

		int lowerState = 0;
		int upperState = 0;

		int l[] = {0, 0, 0};
		int p = 1;
		int l1[] = getLevelEntry(p);
		int sc = l1[2] - l1[1] + 1;
		double fraction = 0.;
		int levelSites = siteCount;
		boolean newReference = true;
		int sp;
		int s = sp = levelSites; //sp: site pointer
		int o = 0;

		for (int i = 1; i < stateCount; i++) { // the ground state is set to 1 as default from the beginning
			if (sc == 0) { // the current level has been done
				p++; //the next level
				l1 = getLevelEntry(p);
				sc = l1[2] - l1[1] + 1;
				levelSites--;
				s = levelSites;
				sp = levelSites;
				newReference = true;
				o = 0;
			} else if (o == s) { //all sites have been done on the reference state
				newReference = true;
				s--;
				o = 0;
				if ((s == 0) & (sc != 0)) {
					sp--;
					s = sp;
					if (s <= 0)
						s = 1;
				}
			}
			fraction = computeStateRatio(i, ph, newReference);
			stateFractions[i - 1] = fraction;
			newReference = false;
			sc--;
			o++;
		}
		//higher levels are greater fraction

		// now that the raw fractions of the states are known the atom
		// that will be expanded next can be determined
		for (int i = 0; i < stateCount -1; i++){
			if(stateFractions[i] < 1)
				moveStateInOrder(0, i+1);
		}
		// again the two states of the highest levels are far behind
		for (int i = 0; i < stateCount - 1; i++){
			for (int j = i+1; j < stateCount - 1; j++){
				if((stateFractions[j] / stateFractions[i]) < 1)
					moveStateInOrder(i+1, j+1);
			}
		}
		setDistributionReady(true);
	}

	public void computeFractionsAtPh(double p) {
		for (int i = 0; i < stateCount; i++) { //the states are in natural order
			stateOrder[i] = i;
		}

		for (int i = 0; i < stateCount; i++) { //the states are in natural order
			stateFractions[i] = 0.;
		}

		double ph = Math.pow(10., -p);

		// first step: the calculated pKa offers the state concentration ratio x/y:
		// y is the reference concentration
		for (int i = 1; i < stateCount; i++){ // the ground state is set to 1 as default from the beginning
			double fraction = 0.;
			double tempFraction = 0.;
			int referenceIndex = 0;
			referenceIndex = stateLevels[i - 1];
			tempFraction = referenceIndex == 0 ? 1. : stateFractions[referenceIndex - 1];
			double rawShift = stateShifts[i - 1];
			// Decodes what computeStateRatio stored. Values above -9000 are basic-slot pKa values;
			// lower ones are acidic-slot values with the 10000 offset taken back off.
			if(rawShift > -9000)
				fraction = tempFraction * Math.pow(10., -rawShift) / ph;
			else
				fraction = tempFraction * ph / Math.pow(10., -(rawShift + 10000));
			stateFractions[i - 1] = fraction;
		}
		// Second step: now that the raw fractions of the states are known the atom
		// that will be expanded next can be determined
		for (int i = 0; i < stateCount - 1; i++){
			if(stateFractions[i] < 1)
				moveStateInOrder(0, i+1);
		}
		// again the two states of the highest levels are far behind
		for (int i = 0; i < stateCount - 1; i++){
			for (int j = i+1; j < stateCount - 1; j++){
				if((stateFractions[j] / stateFractions[i]) < 1)
					moveStateInOrder(i+1, j+1);
			}
		}
		return;
	}

	/**
	 * Moves state most into the slot of state least and shifts the states in between back by one.
	 * Nothing happens if most is already ahead. Both states must be present in stateOrder.
	 */
	private void moveStateInOrder(int least, int most) {
		// reordering the elements in the order[] array so that
		// the state with the logical index most takes the position
		// of the state with logical index least

		int old, neww;
		int i = 0;
		int j;
		while (stateOrder[i] != least)
			i++;
		old = i;
		i = 0;
		while (stateOrder[i] != most)
			i++;
		neww = i;
		if (neww - old > 1) {
			int z = stateOrder[neww];
			for(j = 0; (neww - j) > old ;j++)
				stateOrder[neww-j] = stateOrder[neww - j - 1];
			stateOrder[old] = z;
		} else if (neww > old) {
			int z = stateOrder[old];
			stateOrder[old] = stateOrder[neww];
			stateOrder[neww] = z;
		}
	}

    public Molecule getSortedStateMolecule(int i){
        Molecule m = null;
        if(stateCount == 1) {
            m = buildStateMolecule(0);

        } else {
            m = buildStateMolecule(stateOrder[i]);
        }
        return m;
    }

	/**
	 * Before this call stateFractions[k] holds the raw ratio of state k+1 to the ground state.
	 * Afterwards stateFractions[k] is the percentage of state k. When a distribution already
	 * exists, callers run computeFractionsAtPh first so the raw ratios are rebuilt.
	 */
	public double[] getStateFractions(double ph) {
        if(siteCount != 0){
            if (!distributionReady)
                computeStateDistribution(ph);

			double[] f = new double[stateCount];
			// The reference state gets an arbitrary weight of 1e6 times stateCount, for example
			// 4e6 for four states. The scale cancels in the normalization below, which makes the
			// entries sum to 100.
			f[stateOrder[0]] = 1000000.0 * stateCount;
			int refIndex = stateOrder[0] - 1 < 0 ? 0 : stateOrder[0] - 1;
			for (int i = 1; i < stateCount; i++) {
				int ind = stateOrder[i] - 1 < 0 ? 0 : stateOrder[i] - 1;
				double tempFraction = 0.0;
				if (stateOrder[i] == 0) {
					tempFraction = 1.0 / stateFractions[refIndex];
				} else {
					tempFraction = stateOrder[0] - 1 < 0 ?
							stateFractions[ind] : stateFractions[ind] / stateFractions[refIndex];
				}
				f[stateOrder[i]] = f[stateOrder[0]] / tempFraction;
			}
			double sum = 0.0;
			for (int i = 0; i < stateCount; i++) {
				sum += f[i];
			}
			for (int i = 0; i < stateCount; i++) {
				stateFractions[i] = 100.0 * f[i] / sum;
			}
        }
		return stateFractions;
	}

	public double getFractionAt(int order) {
		double result = 0.0;
		if (stateCount == 1) {
			result = 100.0;
		} else {
			result =  stateFractions[stateOrder[order]];
		}
		return result;
	}

	public Molecule getDominantMolecule() {
		// returns with the species that has the highest concentration at the given pH.
		Molecule m = null;
		if (distributionReady) {
			m = buildStateMolecule(stateOrder[0]);
		} else if (siteCount == 0) {
			m = buildStateMolecule(0);
		}
		return m;
	}

	public Molecule getMoleculeAtPh(double ph, Molecule m) {
		// returning the molecular form of the compound at a given ph.
		this.ph = ph;
		Molecule result = null;
		if(distributionReady) {
			if (getSiteCount() != 0) {
				computeFractionsAtPh(ph);
				double[] fractions = getStateFractions(ph);
				result = buildStateMolecule(stateOrder[0]);
			} else {
				result = buildStateMolecule(0);
			}
			// The flag is cleared on every path, so the next call starts again from the given
			// molecule.
			setDistributionReady(false);
		} else if (!distributionReady) {
			setMolecule(m);
			enumerateStates();
			if (getSiteCount() != 0) {
				double[] fractions = getStateFractions(ph);
				result = buildStateMolecule(stateOrder[0]);
			} else {
				if (pkaCalc.empty) {
					// The caller's molecule itself is returned when the calculator finds nothing.
					return m;
				} else {
					result = buildStateMolecule(0);
				}
			}
			setDistributionReady(false);
		}

		return result;
	}

	public int getStateIndexAt(int order) {
		// returning the index of the state at the given position
		// of the concentration order
		int result = 0;
		if (stateCount == 1) {
			result = 0;
		} else {
			result = stateOrder[order];
		}

		return result;
	}

	public void setMoleculeAndPh(Molecule m, double ph) {
		setMolecule(m);
		recalculateAtPh(ph);
	}

	public void recalculate() {
		recalculateAtPh(1.0);
	}

	public void recalculateAtPh(double ph) {

		// The grid is rebuilt before any profile is computed, so the profile arrays get its size.
		if (profileEnabled) {
			buildPhGrid();
			setProfileReady(false);
		}

		if (!presetMode) {
			enumerateStates();
			if (siteCount != 0) {
				getStateFractions(ph);
				computeSitePkas(ph);
			}
		} else {
			resetState();
		}
	}

	public boolean isEmpty() {
		return pkaCalc.empty;
	}

	///////// functions providing the pH profile data

	public void setProfileEnabled(boolean ac) {
		profileEnabled = ac;
	}

	public void setProfileReady(boolean o) {
		profileReady = o;
	}

	/**
	 * The profile is computed once, lazily, and only when profileEnabled and distributionReady are
	 * both set; otherwise rows stay zero. Rows are states and columns are grid points.
	 */
	public double[] getProfileForState(int i) {
		int sites = getSiteCount();
		if (!profileReady) {
			pHProfile = new double[stateCount][phSteps + 1];
			if (profileEnabled & distributionReady) {
				if (degenerate) {
					computeSymmetryWeights();
				}
				for (int ph = 0; ph <= phSteps; ph++) {
					computeFractionsAtPh(phValues[ph]);
					getStateFractions(phValues[ph]);
					for (int j = 0; j < stateCount; j++) {
						if (degenerate) {
							pHProfile[j][ph] = symmetryWeights[j] * stateFractions[j];
						} else {
							pHProfile[j][ph] = stateFractions[j];
						}
					}
				}
				setProfileReady(true);
			}
		}
		// Without sites the single state is fixed at 100% at every pH.
		if (sites == 0) {
			for (int ph = 0; ph <= phSteps; ph++) {
				pHProfile[0][ph] = 100.0;
			}
		}

		return pHProfile[i];
	}

	public double[] getFractionsAtPh(double ph) { //array, not [][]
		double[] f = new double[stateCount];
		if (degenerate)
			computeSymmetryWeights();
		computeFractionsAtPh(ph);
		getStateFractions(ph);
		for (int i = 0; i < stateCount; i++) {
			if (degenerate) { //symmetryCriterion
				f[i] = symmetryWeights[i] * stateFractions[i];
			} else {
				f[i] = stateFractions[i];
			}
		}
		return f;
	}

	/**
	 * Merges states of equal abundance within a level. The first state of a group gets the group
	 * size as its weight, and the others get 0. Example: fractions 12.3456 and 12.3460 on one
	 * level give weights 2 and 0.
	 */
	private void computeSymmetryWeights() {
		for (int i = 1; i < stateCount; i++)
			symmetryWeights[i] = stateFractions[i];
		int s1 = 1;
		int step1 = 1;
		int step2 = 1;
		for (int i = 1; i < siteCount; i++) {
			// s1 is C(siteCount, i), the number of states on level i. step1 is the index of that
			// level's first state, which relies on enumerateStates numbering the states level by
			// level.
			s1 = ((i == 0) ? 1 : (s1 * (siteCount + 1 - i) / i));
			for (int j = 0; j < s1; j++) {
				int p1 = j + step1;
				int degCount = 1;
				for (int k = j + 1; k < s1; k++) {
					int p2 = k + step1;
					if ((symmetryWeights[p1] > Ionizer.this.tieTolerance & symmetryWeights[p2] > Ionizer.this.tieTolerance)
							|| Math.abs(symmetryWeights[p1] - symmetryWeights[p2]) == 0.) {
						if (Math.abs(symmetryWeights[p1] - symmetryWeights[p2]) < Ionizer.this.tieTolerance & (symmetryWeights[p1] > 0.) & (symmetryWeights[p2] > 0.)) {
							symmetryWeights[p2] = -1.0;
							degCount++;
						}
					}
				}
				if (symmetryWeights[p1] != -1.)
					symmetryWeights[p1] = degCount;
				else
					symmetryWeights[p1] = 0.0;
			}
			step2 = s1;
			step1 = step1 + step2;
		}
		// The ground state and the fully ionized state are unique, so their weights are fixed at
		// 1.
		symmetryWeights[0] = 1.;
		symmetryWeights[stateCount - 1] = 1.;
	}

	/**
	 * Returns the last stored value (NaN at first) until getProfileForState has filled the
	 * profile.
	 */
	public double getIsoelectricPoint() {
		if (profileReady) {
			int p[] = getChargeCounts(stateCount - 1);
			isoelectricPoint = Double.NaN;
			double charge = 0.0;
			netCharges = new double[phSteps + 1];
			int phOrder[] = new int[phSteps + 1];
			for (int i = 0; i <= phSteps; i++)
				phOrder[i] = i;
			for (int i = 0; i <= phSteps; i++) {
				charge = 0.0;
				for (int j = 0; j < stateCount; j++) {
					p = getChargeCounts(j);
					// Net charge is the number of basic minus acidic ionized sites, weighted by
					// percentage. A state with two basic and one acidic ionized site at 50% adds
					// 0.5.
					charge += (p[1] - p[0]) * pHProfile[j][i] / 100.0;
				}
				netCharges[i] = charge;
			}
			for (int i = 0; i <= phSteps - 1; i++) {
				for (int j = i + 1; j <= phSteps; j++) {
					if (Math.abs(netCharges[i]) < Math.abs(netCharges[j])) {
						double temp = netCharges[i];
						netCharges[i] = netCharges[j];
						netCharges[j] = temp;
						int t = phOrder[i];
						phOrder[i] = phOrder[j];
						phOrder[j] = t;
					}
				}
			}
			// After the descending sort by absolute charge, the last entry is the grid point with
			// the smallest absolute net charge. The result is therefore only as fine as phStep.
			// Example: +0.4 at pH 6 and -0.1 at pH 7 give 7.
			isoelectricPoint = phValues[phOrder[phSteps]];
		}
		return isoelectricPoint;
	}

	public double[] getNetCharges() {
		return netCharges;
	}

	public Molecule getMoleculeForState(int i) {
		return buildStateMolecule(i);
	}

	public double[] getPhValues() {
		return phValues;
	}

	private void buildPhGrid() {
		// The default 0 to 14 with step 1 gives 14 steps and 15 grid values.
		phSteps = (int) Math.round((phEnd - phStart) / phStep);
		phValues = new double[phSteps + 1];
		for (int j = 0; j <= phSteps; j++) {
			phValues[j] = phStart + j * phStep;
		}
	}

	public void setPhStart(double phStart) {
		this.phStart = phStart;
	}

	public void setPhEnd(double phEnd) {
		this.phEnd = phEnd;
	}

	public void setPhStep(double phStep) {
		this.phStep = phStep;
	}
    
    public int[] getPkaOrder(){
        return pkaCalc.pkaOrder;
    }

}
