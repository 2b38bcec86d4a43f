package beldetia.calculations;

import beldetia.marvin.util.ProgressObserver;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Ionization of molecules with many ionizable sites ("large molecule" model). Every site gets
 * one pKa, estimated with the other sites charged as they are at that pKa, and the sites then
 * ionize independently of each other (Henderson-Hasselbalch). Macrospecies are the classes of
 * equal net charge; their fractions come from the product of the two-state polynomials of the
 * sites. Atom-indexed results use the atom indices of the molecule given.
 */
public class ProteinIonization {

	private static final int ACIDIC = Ionizer.ACIDIC;
	private static final int BASIC = Ionizer.BASIC;

	private Molecule molecule = null;
	private ProgressObserver progressObserver = null;
	private boolean presetMode = false;
	private double lowerLimit = -10.0;
	private double upperLimit = 20.0;
	private double phStart = 0.0;
	private double phEnd = 14.0;
	private double phStep = 0.5;

	private boolean invalid = false;
	private int[] siteAtoms = new int[0];
	private int[] siteTypes = new int[0];
	private double[] sitePkas = new double[0];
	private int[] atomTypes = new int[0];
	private double[] atomPkas = new double[0];

	private double[] phValues = new double[0];
	private double[] chargeValues = new double[0];
	private double[][] profiles = null;
	private double isoelectricPoint = Double.NaN;

	public ProteinIonization() {
	}

	public void setProgressObserver(ProgressObserver observer) {
		progressObserver = observer;
	}

	public void setMolecule(Molecule m) {
		molecule = m;
	}

	/**
	 * In preset mode the molecule is taken in the protonation state it is given in; otherwise it
	 * is neutralized first.
	 */
	public void setPresetMode(boolean b) {
		presetMode = b;
	}

	public void setLowerLimit(double v) {
		lowerLimit = v;
	}

	public void setUpperLimit(double v) {
		upperLimit = v;
	}

	public void setPhStart(double v) {
		phStart = v;
	}

	public void setPhEnd(double v) {
		phEnd = v;
	}

	public void setPhStep(double v) {
		phStep = v;
	}

	/**
	 * Step of the charge curve (isoelectric point).
	 */
	public void setStep(double v) {
		phStep = v;
	}

	/**
	 * Finds the sites and their pKa values, then the charge curve over the pH range and the
	 * isoelectric point.
	 */
	public void calculate() {
		if (progressObserver != null) {
			progressObserver = progressObserver.newInstance();
			progressObserver.initProgressMonitor("calculation in progress ...", 0, 100);
		}
		Molecule m = (Molecule) molecule.clone();
		if (!presetMode) {
			new Ionizer().neutralizeMolecule(m);
		}
		pKa calc = new pKa(m);
		calc.run();
		int n = calc.siteCount;
		invalid = calc.empty;
		atomTypes = new int[n];
		atomPkas = new double[n];
		for (int i = 0; i < n; i++) {
			atomPkas[i] = Double.NaN;
		}
		profiles = null;
		isoelectricPoint = Double.NaN;
		if (invalid) {
			siteAtoms = new int[0];
			siteTypes = new int[0];
			sitePkas = new double[0];
			phValues = new double[0];
			chargeValues = new double[0];
			return;
		}
		// the same choice as the Ionizer makes: a basic value above the lower limit, or else an
		// acidic value below the upper limit
		int count = 0;
		int[] atoms = new int[n];
		int[] types = new int[n];
		double[] pkas = new double[n];
		for (int i = 0; i < n; i++) {
			double acid = calc.getAcidPka(i);
			double base = calc.getBasicPka(i);
			if (base > lowerLimit) {
				types[count] = BASIC;
				pkas[count] = base;
			} else if (acid < upperLimit) {
				types[count] = ACIDIC;
				pkas[count] = acid;
			} else {
				continue;
			}
			atoms[count++] = i;
		}
		siteAtoms = new int[count];
		siteTypes = new int[count];
		sitePkas = new double[count];
		System.arraycopy(atoms, 0, siteAtoms, 0, count);
		System.arraycopy(types, 0, siteTypes, 0, count);
		System.arraycopy(pkas, 0, sitePkas, 0, count);
		// two rounds make the charges assumed around each site agree with the corrected values
		for (int round = 0; round < 2 && count > 1; round++) {
			calc.loadSites(sitePkas, siteAtoms);
			calc.applyAtomRules();
			for (int k = 0; k < count; k++) {
				sitePkas[k] = (siteTypes[k] == BASIC) ? calc.getBasicPka(siteAtoms[k])
					: calc.getAcidPka(siteAtoms[k]);
			}
			report(50 * (round + 1));
		}
		for (int k = 0; k < count; k++) {
			atomTypes[siteAtoms[k]] = siteTypes[k];
			atomPkas[siteAtoms[k]] = sitePkas[k];
		}
		int steps = (phStep > 0.0) ? (int) Math.round((phEnd - phStart) / phStep) : 0;
		phValues = new double[steps + 1];
		chargeValues = new double[steps + 1];
		for (int j = 0; j <= steps; j++) {
			phValues[j] = phStart + j * phStep;
			chargeValues[j] = netCharge(phValues[j]);
		}
		isoelectricPoint = findIsoelectricPoint();
		report(100);
	}

	/**
	 * Fractions (%) of the macrospecies at every pH of the range.
	 */
	public void calculateDistribution() {
		int states = getStateCount();
		profiles = new double[states][phValues.length];
		for (int j = 0; j < phValues.length; j++) {
			double[] dist = chargeDistribution(phValues[j]);
			for (int s = 0; s < states; s++) {
				profiles[s][j] = 100.0 * dist[s];
			}
		}
	}

	/**
	 * Prints the lowest acidic pKa (debugging aid).
	 */
	public void evaluate() {
		double min = Double.NaN;
		for (int k = 0; k < siteAtoms.length; k++) {
			if (siteTypes[k] == ACIDIC && !(sitePkas[k] >= min)) {
				min = sitePkas[k];
			}
		}
		System.out.println(min);
	}

	public boolean isInvalid() {
		return invalid;
	}

	/**
	 * Number of macrospecies: one for each net charge from +(basic sites) to -(acidic sites).
	 */
	public int getStateCount() {
		return siteAtoms.length + 1;
	}

	/**
	 * Net charge of macrospecies state (state 0 is the most positive one).
	 */
	public int getStateCharge(int state) {
		return countSites(BASIC) - state;
	}

	public double[] getProfileForState(int state) {
		if (profiles == null) {
			calculateDistribution();
		}
		return profiles[state];
	}

	public double[] getPhValues() {
		return phValues;
	}

	/**
	 * Mean net charge at every pH of the range.
	 */
	public double[] getChargeValues() {
		return chargeValues;
	}

	/**
	 * pH of zero net charge, NaN if the charge does not change sign in the pH range.
	 */
	public double getIsoelectricPoint() {
		return isoelectricPoint;
	}

	public double getSitePka(int atom) {
		return atomPkas[atom];
	}

	/**
	 * pKa of the atom if its site is of kind k (-1 acidic, 1 basic), NaN otherwise.
	 */
	public double getStatePka(int atom, int k) {
		return (atomTypes[atom] == k) ? atomPkas[atom] : Double.NaN;
	}

	/**
	 * -1 acidic, 1 basic, 0 no site.
	 */
	public int getSiteType(int atom) {
		return atomTypes[atom];
	}

	/**
	 * The molecule with every site in its major form at the pH.
	 */
	public Molecule ionizeAtPh(double pH, Molecule m) {
		setMolecule(m);
		boolean preset = presetMode;
		presetMode = false;
		calculate();
		presetMode = preset;
		Molecule result = (Molecule) m.clone();
		new Ionizer().neutralizeMolecule(result);
		for (int k = 0; k < siteAtoms.length; k++) {
			MolAtom atom = result.getAtom(siteAtoms[k]);
			int h = atom.getImplicitHcount();
			if (siteTypes[k] == BASIC && sitePkas[k] > pH) {
				atom.setImplicitHcount(h + 1);
				atom.setCharge(1);
			} else if (siteTypes[k] == ACIDIC && sitePkas[k] < pH && h > 0) {
				atom.setImplicitHcount(h - 1);
				atom.setCharge(-1);
			}
		}
		return result;
	}

	/**
	 * Ionized fraction of site k at the pH (deprotonated acid or protonated base).
	 */
	private double ionizedFraction(int k, double pH) {
		double x = (siteTypes[k] == ACIDIC) ? pH - sitePkas[k] : sitePkas[k] - pH;
		return 1.0 / (1.0 + Math.pow(10.0, -x));
	}

	private double netCharge(double pH) {
		double q = 0.0;
		for (int k = 0; k < siteAtoms.length; k++) {
			q += siteTypes[k] * ionizedFraction(k, pH);
		}
		return q;
	}

	/**
	 * Fractions of the net charge classes: entry s is net charge (basic sites - s).
	 */
	private double[] chargeDistribution(double pH) {
		int n = siteAtoms.length;
		// p[c]: probability of c protonated sites, starting from all sites deprotonated
		double[] p = new double[n + 1];
		p[0] = 1.0;
		for (int k = 0; k < n; k++) {
			double f = ionizedFraction(k, pH);
			double h = (siteTypes[k] == BASIC) ? f : 1.0 - f;
			double[] next = new double[n + 1];
			for (int c = 0; c <= k; c++) {
				next[c] += p[c] * (1.0 - h);
				next[c + 1] += p[c] * h;
			}
			p = next;
		}
		// c protonated sites give the net charge c - acidic sites, i.e. the state n - c
		double[] dist = new double[n + 1];
		for (int c = 0; c <= n; c++) {
			dist[n - c] = p[c];
		}
		return dist;
	}

	private int countSites(int type) {
		int count = 0;
		for (int k = 0; k < siteTypes.length; k++) {
			if (siteTypes[k] == type) {
				count++;
			}
		}
		return count;
	}

	private double findIsoelectricPoint() {
		if (phValues.length < 2) {
			return Double.NaN;
		}
		for (int j = 1; j < phValues.length; j++) {
			double a = chargeValues[j - 1];
			double b = chargeValues[j];
			if (a == 0.0 && b == 0.0) {
				continue;
			}
			if (a * b <= 0.0) {
				double lo = phValues[j - 1], hi = phValues[j];
				for (int i = 0; i < 50; i++) {
					double mid = 0.5 * (lo + hi);
					if (netCharge(mid) * a > 0.0) {
						lo = mid;
					} else {
						hi = mid;
					}
				}
				return 0.5 * (lo + hi);
			}
		}
		return Double.NaN;
	}

	private void report(int percent) {
		if (progressObserver != null) {
			progressObserver.setProgressValue(percent);
		}
	}
}
