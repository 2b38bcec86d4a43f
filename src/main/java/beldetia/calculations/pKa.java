package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Micro pKa of the ionizable atoms of a molecule in the protonation state it is given in.
 * <p>
 * Each acidic or basic group is recognised from the structure and starts from the published pKa
 * of its parent compound (acetic acid 4.76, phenol 9.99, methylamine 10.64, pyridine 5.23, ...).
 * Two corrections follow: the electron withdrawal of the substituents, as Taft sigma* on an
 * aliphatic group (attenuated by 0.4 per bond) or Hammett sigma of the ring substituents on an
 * aromatic one, and the formal charges of other atoms, whose effect falls with the number of bonds
 * between them (Perrin, Dempsey and Serjeant, pKa Prediction for Organic Acids and Bases, 1981).
 * The substituent terms do not depend on the protonation state, so the micro pKa values of one
 * molecule form closed thermodynamic cycles.
 * <p>
 * An acidic value belongs to the atom that loses the proton, a basic value (the pKa of the
 * conjugate acid) to the atom that takes it. The group typing of Charge (atomGroup, subType,
 * aromatic rings) is kept for logP and Interaction.
 */
public class pKa extends Charge {

	// acidic site classes
	private static final int CARBOXYLIC = 1;
	private static final int ARYL_CARBOXYLIC = 2;
	private static final int PHENOL = 3;
	private static final int ALCOHOL = 4;
	private static final int THIOL = 5;
	private static final int THIOPHENOL = 6;
	private static final int SULFONIC = 7;
	private static final int SULFINIC = 8;
	private static final int PHOSPHORIC = 9;
	private static final int HYDROXAMIC = 10;
	private static final int OXIME = 11;
	private static final int SULFONAMIDE = 12;
	private static final int IMIDE = 13;
	private static final int AZOLE_NH = 14;

	// basic site classes
	private static final int AMMONIA = 1;
	private static final int PRIMARY_AMINE = 2;
	private static final int SECONDARY_AMINE = 3;
	private static final int TERTIARY_AMINE = 4;
	private static final int ANILINE = 5;
	private static final int PYRIDINE = 6;
	private static final int AZOLE = 7;
	private static final int AMIDINE = 8;
	private static final int GUANIDINE = 9;

	/** pKa of the parent compound of each acidic class (index = class). */
	private static final double[] ACID_VALUES = {
		Double.NaN, 4.76, 4.20, 9.99, 15.9, 10.5, 6.6, -1.9, 2.0, 2.1, 8.8, 11.3, 10.1, 9.6, 17.5};
	/** Reaction constant of each acidic class: rho* (aliphatic) or rho (aromatic). */
	private static final double[] ACID_RHO = {
		0, 1.62, 1.00, 2.23, 2.8, 3.4, 2.2, 0, 0, 0, 0, 0, 0, 0, 2.0};
	private static final boolean[] ACID_AROMATIC = {
		false, false, true, true, false, false, true, false, false, false, false, false, false, false, true};

	/** pKa of the conjugate acid of the parent compound of each basic class. */
	private static final double[] BASE_VALUES = {
		Double.NaN, 9.25, 10.64, 10.73, 9.80, 4.60, 5.23, 7.0, 12.4, 13.6};
	private static final double[] BASE_RHO = {
		0, 0, 3.14, 3.23, 3.30, 2.89, 5.9, 3.0, 0, 0};
	private static final boolean[] BASE_AROMATIC = {
		false, false, false, false, false, true, true, true, false, false};

	/** pKa shift caused by a unit charge 1..8 bonds away (ethylenediamine, glycine, phosphate...). */
	private static final double[] CHARGE_EFFECT = {0, 6.0, 4.5, 2.2, 1.4, 0.9, 0.6, 0.4, 0.3};

	/** Attenuation of an inductive effect per bond. */
	private static final double ATTENUATION = 0.4;

	/** Charges farther than this many bonds are left out of applyAtomRules unless forced. */
	private static final int RULE_RANGE = 8;

	/** Number of atoms scanned; the per-atom arrays have this length. */
	public int siteCount;

	/** Inconsistent molecular structure (valence error): nothing is calculated. */
	public boolean empty;
	public boolean calculationError;
	public boolean waterSoluble;

	/** Tautomer correction applied; this model makes none. */
	public boolean changed;
	/** Covalent hydration applied; this model makes none. */
	public boolean hasDoubleCharge;

	/** One-shot flags asking the Ionizer to use its candidate pKa instead; never set here. */
	public boolean acidMode;
	public boolean calculated;

	/**
	 * Per atom, added by the Ionizer to the value of the other kind of an atom that has both. In
	 * this model an atom is either acidic or basic, so the offsets stay 0.
	 */
	public double[] pkaOffsets;

	/** Charge group code of each atom (Charge.atomGroup). */
	public int[] pkaOrder;

	/** [i][0]: basic site class of atom i, -1 if none or disabled; [i][1]: heavy neighbours. */
	public int[][] atomInfo;
	/** [i][0]: acidic site class of atom i, -1 if none or disabled; [i][5]: 1 if charged. */
	public int[][] atomData;

	public boolean[] aromaticAtoms;
	public int[] atomCodes;
	public int[] atomClasses;
	/** [i][0]: group code, [i][1]: group id, [i][2]: a heavy neighbour in the same group (or i). */
	public int[][] groupData;
	/** Connection table with implicit hydrogens (indices from the atom count on). */
	public int[][] connections;
	public int[][] rings;

	private double[] acidPkas;
	private double[] basicPkas;
	/** Class values of the sites, before the corrections. */
	private double[] acidBase;
	private double[] basicBase;
	private int[][] ctab;
	private int[][] btab;
	private int[] hCounts;
	private boolean forced = false;
	private double[] loadedPkas = null;
	private int[] loadedAtoms = null;

	public pKa(Molecule m) {
		loadMolecule(m);
	}

	public void loadMolecule(Molecule m) {
		mol = m;
		loadedPkas = null;
		loadedAtoms = null;
	}

	public void setForced(boolean f) {
		forced = f;
	}

	/**
	 * Types the atoms and estimates the pKa of every ionizable one.
	 */
	public void run() {
		initMolecule(mol);
		siteCount = mol.getAtomCount();
		int n = siteCount;
		empty = valenceError;
		calculationError = empty;
		waterSoluble = empty;
		changed = false;
		hasDoubleCharge = false;
		acidMode = false;
		calculated = false;
		acidPkas = new double[n];
		basicPkas = new double[n];
		acidBase = new double[n];
		basicBase = new double[n];
		pkaOffsets = new double[n];
		atomInfo = new int[n][2];
		atomData = new int[n][6];
		for (int i = 0; i < n; i++) {
			acidPkas[i] = Double.NaN;
			basicPkas[i] = Double.NaN;
			atomInfo[i][0] = -1;
			atomData[i][0] = -1;
		}
		if (empty) {
			aromaticAtoms = new boolean[n];
			atomCodes = new int[n];
			atomClasses = new int[n];
			groupData = new int[n][3];
			connections = mol.createCHtab();
			rings = new int[0][];
			pkaOrder = atomCodes;
			return;
		}
		initialize2();
		aromaticAtoms = aromAtom;
		atomCodes = atomGroup;
		atomClasses = subType;
		pkaOrder = atomGroup;
		connections = neighbors;
		rings = (aromRings != null) ? aromRings : new int[0][];
		ctab = mol.getCtab();
		btab = mol.getBtab();
		hCounts = new int[n];
		for (int i = 0; i < n; i++) {
			hCounts[i] = atoms[i].getImplicitHcount() + atoms[i].getExplicitHcount();
		}
		groupData = new int[n][3];
		for (int i = 0; i < n; i++) {
			groupData[i][0] = atomGroup[i];
			groupData[i][1] = groupId[i];
			groupData[i][2] = i;
			for (int k = 0; k < ctab[i].length; k++) {
				int j = ctab[i][k];
				if (groupId[i] != -1 && groupId[j] == groupId[i]) {
					groupData[i][2] = j;
					break;
				}
			}
		}
		int[] q = formalCharges();
		for (int i = 0; i < n; i++) {
			atomInfo[i][1] = heavyCount(i);
			atomData[i][5] = (q[i] != 0) ? 1 : 0;
			if (atoms[i].getAtno() == 1) {
				continue;
			}
			detectAcid(i);
			detectBase(i);
			if (atomData[i][0] != -1) {
				acidPkas[i] = estimate(i, true, q);
			}
			if (atomInfo[i][0] != -1) {
				basicPkas[i] = estimate(i, false, q);
			}
		}
	}

	/**
	 * Acidic pKa of the atom (it loses a proton), NaN if it has none.
	 */
	public double getAcidPka(int i) {
		return (atomData[i][0] == -1) ? Double.NaN : acidPkas[i];
	}

	/**
	 * Basic pKa of the atom (pKa of its protonated form), NaN if it has none.
	 */
	public double getBasicPka(int i) {
		return (atomInfo[i][0] == -1) ? Double.NaN : basicPkas[i];
	}

	/**
	 * True if an O, N or S atom still carries a proton and a positive charge, i.e. the molecule is
	 * given in a protonated form that the site classes do not describe.
	 */
	public boolean hasInvalidSite() {
		if (empty) {
			return false;
		}
		for (int i = 0; i < siteCount; i++) {
			int z = atoms[i].getAtno();
			if ((z == 7 || z == 8 || z == 16) && atoms[i].getCharge() > 0 && hCounts[i] > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Number of ionized atoms: atoms of the molecule carrying a formal charge.
	 */
	public int getIonizationCount() {
		int count = 0;
		for (int i = 0; i < siteCount; i++) {
			if (mol.getAtom(i).getCharge() != 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Sites chosen by the Ionizer (atoms and their pKa) for applyAtomRules.
	 */
	public void loadSites(double[] candidatePkas, int[] siteAtoms) {
		loadedPkas = candidatePkas;
		loadedAtoms = siteAtoms;
	}

	/**
	 * Re-estimates every loaded site with the other loaded sites charged as they are at that
	 * site's pKa: an acid with a lower pKa is already deprotonated, a base with a higher one is
	 * already protonated. This turns the values of the neutral molecule into those of independent
	 * sites (glycine: COOH 4.1 and NH2 7.8 become 1.9 and 10.0).
	 */
	public void applyAtomRules() {
		if (empty || loadedAtoms == null) {
			return;
		}
		int count = Math.min(loadedAtoms.length, loadedPkas.length);
		int[] q = formalCharges();
		double[] values = new double[count];
		for (int i = 0; i < count; i++) {
			int s = loadedAtoms[i];
			boolean acid = atomData[s][0] != -1;
			int[] d = distances(s);
			int[] env = q.clone();
			for (int j = 0; j < count; j++) {
				int t = loadedAtoms[j];
				if (j == i || d[t] < 0 || (!forced && d[t] > RULE_RANGE)) {
					continue;
				}
				if (atomData[t][0] != -1 && loadedPkas[j] < loadedPkas[i]) {
					env[t]--;
				} else if (atomData[t][0] == -1 && loadedPkas[j] > loadedPkas[i]) {
					env[t]++;
				}
			}
			values[i] = estimate(s, acid, env);
		}
		for (int i = 0; i < count; i++) {
			int s = loadedAtoms[i];
			if (atomData[s][0] != -1) {
				acidPkas[s] = values[i];
			} else if (atomInfo[s][0] != -1) {
				basicPkas[s] = values[i];
			}
		}
	}

	/**
	 * Conjugation around the atom: weight times the number of aromatic or multiply bonded atoms
	 * at most level bonds away (used to order sites of equal pKa).
	 */
	public double calcConjugationTerm(int atom, int level, double weight) {
		if (empty) {
			return 0.0;
		}
		int[] d = distances(atom);
		int count = 0;
		for (int k = 0; k < siteCount; k++) {
			if (k != atom && d[k] > 0 && d[k] <= level && (aromAtom[k] || maxBondOrder(k) > 1)) {
				count++;
			}
		}
		return weight * count;
	}

	/**
	 * Number of connections of the atom, implicit hydrogens included.
	 */
	public int getConnectivity(int atom) {
		return connections[atom].length;
	}

	/**
	 * True for an oxygen bearing a hydrogen.
	 */
	public boolean isHydroxyl(int atom) {
		return !empty && atom < siteCount && atoms[atom].getAtno() == 8 && hCounts[atom] > 0;
	}

	/**
	 * Index of an aromatic ring containing the atom, -1 if none.
	 */
	public int ringIndexOf(int atom) {
		return findRingIndex(atom);
	}

	//////////////////////////// site recognition

	private void detectAcid(int i) {
		MolAtom a = atoms[i];
		int z = a.getAtno();
		if (a.getCharge() != 0 || hCounts[i] == 0) {
			return;
		}
		int cls = -1;
		double value = 0.0;
		if ((z == 8 || z == 16) && heavyCount(i) == 1) {
			int c = heavyNeighbor(i, 0);
			int cz = atoms[c].getAtno();
			if (cz == 6) {
				if (aromAtom[c]) {
					cls = (z == 8) ? PHENOL : THIOPHENOL;
				} else if (doubleBondedTo(c, 8, i) || doubleBondedTo(c, 16, i)) {
					cls = hasAromaticNeighbor(c) ? ARYL_CARBOXYLIC : CARBOXYLIC;
				} else if (maxBondOrder(c) == 1) {
					cls = (z == 8) ? ALCOHOL : THIOL;
				}
			} else if (z == 8 && cz == 16) {
				int oxo = countDoubleBonded(c, 8);
				cls = (oxo >= 2) ? SULFONIC : (oxo == 1) ? SULFINIC : -1;
			} else if (z == 8 && cz == 15) {
				cls = (countDoubleBonded(c, 8) + countDoubleBonded(c, 16) > 0) ? PHOSPHORIC : -1;
			} else if (z == 8 && cz == 7) {
				if (doubleBondedTo(c, 6, -1)) {
					cls = OXIME;
				} else if (hasCarbonylNeighbor(c, i)) {
					cls = HYDROXAMIC;
				}
			}
		} else if (z == 7) {
			if (aromAtom[i]) {
				if (heavyCount(i) == 2) {
					cls = AZOLE_NH;
					int[] ring = ringOf(i);
					int others = 0;
					for (int k = 0; ring != null && k < ring.length; k++) {
						if (ring[k] != i && atoms[ring[k]].getAtno() == 7) {
							others++;
						}
					}
					double[] byCount = {17.5, 14.4, 10.0, 4.9};
					value = byCount[Math.min(others, 3)] - ACID_VALUES[AZOLE_NH];
				}
			} else if (maxBondOrder(i) <= 1) {
				int carbonyls = 0;
				boolean sulfonyl = false, aryl = false;
				for (int k = 0; k < ctab[i].length; k++) {
					int j = ctab[i][k];
					int jz = atoms[j].getAtno();
					if (jz == 16 && countDoubleBonded(j, 8) >= 2) {
						sulfonyl = true;
					} else if (jz == 6 && (doubleBondedTo(j, 8, -1) || doubleBondedTo(j, 16, -1))) {
						carbonyls++;
					} else if (aromAtom[j]) {
						aryl = true;
					}
				}
				if (sulfonyl) {
					cls = SULFONAMIDE;
					value = (carbonyls > 0) ? -5.6 : aryl ? -1.6 : 0.0;
				} else if (carbonyls >= 2) {
					cls = IMIDE;
				}
			}
		}
		if (cls != -1) {
			atomData[i][0] = cls;
			acidBase[i] = ACID_VALUES[cls] + value;
		}
	}

	private void detectBase(int i) {
		MolAtom a = atoms[i];
		if (a.getAtno() != 7 || a.getCharge() != 0) {
			return;
		}
		int cls = -1;
		double value = 0.0;
		int heavy = heavyCount(i);
		if (aromAtom[i]) {
			if (heavy == 2 && hCounts[i] == 0) {
				int[] ring = ringOf(i);
				if (ring != null && ring.length == 6) {
					cls = PYRIDINE;
				} else if (ring != null && ring.length == 5) {
					cls = AZOLE;
					value = azoleValue(i, ring) - BASE_VALUES[AZOLE];
				}
			}
		} else if (maxBondOrder(i) <= 1) {
			int aryl = 0;
			for (int k = 0; k < ctab[i].length; k++) {
				int j = ctab[i][k];
				int jz = atoms[j].getAtno();
				if (jz == 1) {
					continue;
				}
				if (aromAtom[j]) {
					if (jz != 6) {
						return;
					}
					aryl++;
				} else if (maxBondOrder(j) > 1) {
					// amide, thioamide, amidine, enamine, sulfonamide, nitrosamine...
					return;
				}
			}
			if (aryl > 0) {
				cls = ANILINE;
				value = 0.25 * (heavy - 1) - 3.8 * (aryl - 1);
			} else {
				cls = (heavy == 0) ? AMMONIA : (heavy == 1) ? PRIMARY_AMINE
					: (heavy == 2) ? SECONDARY_AMINE : TERTIARY_AMINE;
			}
		} else {
			// amidine or guanidine: =N on a carbon that also bears an amino nitrogen
			int c = -1;
			for (int k = 0; k < ctab[i].length; k++) {
				int j = ctab[i][k];
				if (atoms[j].getAtno() == 6 && !aromAtom[j] && bondOrder(i, j) == 2) {
					c = j;
				}
			}
			if (c == -1) {
				return;
			}
			int amino = 0;
			for (int k = 0; k < ctab[c].length; k++) {
				int j = ctab[c][k];
				if (j != i && atoms[j].getAtno() == 7 && !aromAtom[j] && bondOrder(c, j) == 1) {
					amino++;
				}
			}
			if (amino == 0) {
				return;
			}
			cls = (amino >= 2) ? GUANIDINE : AMIDINE;
			// acyl or sulfonyl groups and aryl rings on the unit weaken it
			for (int k = 0; k < ctab[c].length; k++) {
				int j = ctab[c][k];
				if (atoms[j].getAtno() == 7) {
					value += amidineSubstituents(j, c);
				} else if (aromAtom[j]) {
					value -= 1.0;
				}
			}
		}
		if (cls != -1) {
			atomInfo[i][0] = cls;
			basicBase[i] = BASE_VALUES[cls] + value;
		}
	}

	private double amidineSubstituents(int n, int c) {
		double value = 0.0;
		for (int k = 0; k < ctab[n].length; k++) {
			int j = ctab[n][k];
			int jz = atoms[j].getAtno();
			if (j == c || jz == 1) {
				continue;
			}
			if (jz == 8) {
				value -= 7.0;
			} else if ((jz == 6 || jz == 16) && (doubleBondedTo(j, 8, -1) || doubleBondedTo(j, 16, -1))) {
				value -= 4.0;
			} else if (aromAtom[j]) {
				value -= 1.0;
			}
		}
		return value;
	}

	/**
	 * Basic pKa of a pyridine-type nitrogen in a five-membered aromatic ring, from the other
	 * heteroatoms of the ring (imidazole 7.0, pyrazole 2.5, thiazole 2.5, oxazole 0.8, ...), less
	 * 0.6 per atom shared with a fused aromatic ring (benzimidazole 5.5).
	 */
	private double azoleValue(int i, int[] ring) {
		boolean pyrrolic = false, pyrrolicNext = false, sulfur = false, sulfurNext = false;
		boolean oxygen = false, oxygenNext = false;
		int pyridinic = 0, fused = 0;
		for (int k = 0; k < ring.length; k++) {
			int r = ring[k];
			int z = atoms[r].getAtno();
			boolean next = bondOrder(i, r) != 0;
			if (r == i) {
				continue;
			}
			if (z == 7) {
				if (heavyCount(r) == 3 || hCounts[r] > 0) {
					pyrrolic = true;
					pyrrolicNext |= next;
				} else {
					pyridinic++;
				}
			} else if (z == 16) {
				sulfur = true;
				sulfurNext |= next;
			} else if (z == 8) {
				oxygen = true;
				oxygenNext |= next;
			}
			for (int m = 0; m < ctab[r].length; m++) {
				int j = ctab[r][m];
				if (aromAtom[j] && !contains(ring, j)) {
					fused++;
					break;
				}
			}
		}
		double value;
		if (pyrrolic) {
			value = pyrrolicNext ? 2.5 : 7.0;
		} else if (sulfur) {
			value = sulfurNext ? -0.5 : 2.5;
		} else if (oxygen) {
			value = oxygenNext ? -3.0 : 0.8;
		} else {
			value = 2.0;
		}
		return value - 3.5 * pyridinic - 0.6 * fused;
	}

	//////////////////////////// corrections

	/**
	 * Value of a recognised site with the given formal charges on the atoms.
	 */
	private double estimate(int s, boolean acid, int[] q) {
		int cls = acid ? atomData[s][0] : atomInfo[s][0];
		double value = acid ? acidBase[s] : basicBase[s];
		double rho = acid ? ACID_RHO[cls] : BASE_RHO[cls];
		boolean aromatic = acid ? ACID_AROMATIC[cls] : BASE_AROMATIC[cls];
		int[] d = distances(s);
		boolean[] core = new boolean[siteCount];
		core[s] = true;
		if (acid && (cls == CARBOXYLIC || cls == ARYL_CARBOXYLIC)) {
			int c = heavyNeighbor(s, 0);
			core[c] = true;
			for (int k = 0; k < ctab[c].length; k++) {
				int j = ctab[c][k];
				if (bondOrder(c, j) == 2) {
					core[j] = true;
				}
			}
		}
		if (rho != 0.0) {
			value -= rho * (aromatic ? ringSigma(s, core) : chainSigma(s, core, d));
		}
		for (int k = 0; k < siteCount; k++) {
			if (k != s && q[k] != 0 && d[k] > 0) {
				value -= q[k] * chargeEffect(d[k]);
			}
		}
		return value;
	}

	/**
	 * Sigma* sum of the groups on an aliphatic site: each atom bound to the site group counts with
	 * its own value, the atoms beyond it with their substituent value times 0.4 per further bond.
	 * A site group with no heavy neighbour counts a hydrogen (0.49, formic acid).
	 */
	private double chainSigma(int s, boolean[] core, int[] d) {
		double sum = 0.0;
		int d0 = Integer.MAX_VALUE;
		boolean[] anchor = new boolean[siteCount];
		for (int c = 0; c < siteCount; c++) {
			if (!core[c]) {
				continue;
			}
			for (int k = 0; k < ctab[c].length; k++) {
				int j = ctab[c][k];
				if (!core[j] && !anchor[j] && atoms[j].getAtno() != 1) {
					anchor[j] = true;
					sum += anchorSigma(j);
					d0 = Math.min(d0, d[j]);
				}
			}
		}
		if (d0 == Integer.MAX_VALUE) {
			return 0.49;
		}
		for (int k = 0; k < siteCount; k++) {
			int far = d[k] - d0 - 1;
			if (core[k] || anchor[k] || far < 0 || far > 4 || atoms[k].getAtno() == 1) {
				continue;
			}
			sum += substituentSigma(k) * Math.pow(ATTENUATION, far);
		}
		return sum;
	}

	/**
	 * Hammett sigma sum of the substituents on the aromatic ring of the site (the ring of the site
	 * atom or of the ring atom it is bound to); another pyridine-type nitrogen of a six-membered
	 * ring counts 0.65.
	 */
	private double ringSigma(int s, boolean[] core) {
		int a = s;
		if (!aromAtom[s]) {
			for (int c = 0; c < siteCount && a == s; c++) {
				for (int k = 0; core[c] && k < ctab[c].length; k++) {
					int j = ctab[c][k];
					if (!core[j] && aromAtom[j]) {
						a = j;
						break;
					}
				}
			}
		}
		int[] ring = ringOf(a);
		if (ring == null) {
			return 0.0;
		}
		double sum = 0.0;
		boolean[] seen = new boolean[siteCount];
		for (int r = 0; r < ring.length; r++) {
			int ra = ring[r];
			if (ra != s && ring.length == 6 && atoms[ra].getAtno() == 7
				&& heavyCount(ra) == 2 && hCounts[ra] == 0) {
				sum += 0.65;
			}
			for (int k = 0; k < ctab[ra].length; k++) {
				int j = ctab[ra][k];
				if (core[j] || seen[j] || contains(ring, j) || atoms[j].getAtno() == 1) {
					continue;
				}
				seen[j] = true;
				sum += ringSubstituentSigma(j);
			}
		}
		return sum;
	}

	/**
	 * Taft sigma* of a group bound directly to the site group (methyl = 0).
	 */
	private double anchorSigma(int j) {
		switch (atoms[j].getAtno()) {
			case 6:
				if (aromAtom[j]) {
					return 0.60;
				}
				if (maxBondOrder(j) == 3) {
					return hasTripleTo(j, 7) ? 3.3 : 1.8;
				}
				if (doubleBondedTo(j, 8, -1) || doubleBondedTo(j, 16, -1)) {
					return hasSingleBondedHetero(j) ? 2.0 : 1.6;
				}
				return (maxBondOrder(j) == 2) ? 0.4 : 0.0;
			case 7:
				return 0.8;
			case 8:
				return 1.5;
			case 16:
				return (countDoubleBonded(j, 8) >= 2) ? 3.0 : 0.8;
			case 9: case 17: case 35: case 53:
				return 2.9;
			case 15:
				return 0.8;
			default:
				return 0.5;
		}
	}

	/**
	 * Taft sigma* contribution of an atom beyond the first one (the X of CH2X).
	 */
	private double substituentSigma(int k) {
		switch (atoms[k].getAtno()) {
			case 9: return 1.10;
			case 17: return 1.05;
			case 35: return 1.00;
			case 53: return 0.85;
			case 8:
				return (maxBondOrder(k) > 1) ? 0.0 : 0.55;
			case 7:
				if (countNeighbors(k, 8) >= 2) {
					return 1.40;
				}
				if (maxBondOrder(k) == 3) {
					return 0.0;
				}
				if (aromAtom[k]) {
					return 0.5;
				}
				return (maxBondOrder(k) == 2) ? 0.3 : 0.40;
			case 6:
				if (aromAtom[k]) {
					return 0.22;
				}
				if (maxBondOrder(k) == 3) {
					return hasTripleTo(k, 7) ? 1.30 : 0.8;
				}
				if (doubleBondedTo(k, 8, -1) || doubleBondedTo(k, 16, -1)) {
					return hasSingleBondedHetero(k) ? 0.7 : 0.6;
				}
				return (maxBondOrder(k) == 2) ? 0.13 : 0.0;
			case 16: {
				int oxo = countDoubleBonded(k, 8);
				return (oxo >= 2) ? 1.30 : (oxo == 1) ? 1.0 : 0.6;
			}
			case 15:
				return 0.6;
			default:
				return 0.3;
		}
	}

	/**
	 * Hammett sigma (meta values, the inductive part) of a ring substituent.
	 */
	private double ringSubstituentSigma(int k) {
		switch (atoms[k].getAtno()) {
			case 9: return 0.34;
			case 17: return 0.37;
			case 35: return 0.39;
			case 53: return 0.35;
			case 8:
				return (maxBondOrder(k) > 1) ? 0.0 : 0.12;
			case 7:
				if (countNeighbors(k, 8) >= 2) {
					return 0.71;
				}
				if (!aromAtom[k] && maxBondOrder(k) == 1) {
					return hasCarbonylNeighbor(k, -1) ? 0.21 : -0.16;
				}
				return 0.1;
			case 6:
				if (aromAtom[k]) {
					return 0.06;
				}
				if (maxBondOrder(k) == 3) {
					return hasTripleTo(k, 7) ? 0.56 : 0.21;
				}
				if (doubleBondedTo(k, 8, -1) || doubleBondedTo(k, 16, -1)) {
					return 0.37;
				}
				if (maxBondOrder(k) == 2) {
					return 0.05;
				}
				return (countHalogens(k) >= 2) ? 0.43 : -0.07;
			case 16:
				return (countDoubleBonded(k, 8) >= 2) ? 0.60 : 0.15;
			default:
				return 0.1;
		}
	}

	/**
	 * pKa shift of a unit charge d bonds away.
	 */
	private static double chargeEffect(int d) {
		if (d < CHARGE_EFFECT.length) {
			return CHARGE_EFFECT[d];
		}
		return CHARGE_EFFECT[CHARGE_EFFECT.length - 1]
			* Math.pow(0.8, d - CHARGE_EFFECT.length + 1);
	}

	//////////////////////////// graph helpers

	private int[] formalCharges() {
		int[] q = new int[siteCount];
		for (int i = 0; i < siteCount; i++) {
			q[i] = atoms[i].getCharge();
		}
		return q;
	}

	/**
	 * Number of bonds from atom s to every atom, -1 if not connected.
	 */
	private int[] distances(int s) {
		int[] d = new int[siteCount];
		for (int i = 0; i < siteCount; i++) {
			d[i] = -1;
		}
		int[] queue = new int[siteCount];
		int head = 0, tail = 0;
		d[s] = 0;
		queue[tail++] = s;
		while (head < tail) {
			int i = queue[head++];
			for (int k = 0; k < ctab[i].length; k++) {
				int j = ctab[i][k];
				if (d[j] < 0) {
					d[j] = d[i] + 1;
					queue[tail++] = j;
				}
			}
		}
		return d;
	}

	/**
	 * Smallest aromatic ring containing the atom, null if none.
	 */
	private int[] ringOf(int atom) {
		int[] best = null;
		for (int r = 0; r < ringCount; r++) {
			if (contains(aromRings[r], atom) && (best == null || aromRings[r].length < best.length)) {
				best = aromRings[r];
			}
		}
		return best;
	}

	private static boolean contains(int[] list, int x) {
		for (int i = 0; i < list.length; i++) {
			if (list[i] == x) {
				return true;
			}
		}
		return false;
	}

	private int heavyCount(int i) {
		int n = 0;
		for (int k = 0; k < ctab[i].length; k++) {
			if (atoms[ctab[i][k]].getAtno() != 1) {
				n++;
			}
		}
		return n;
	}

	private int heavyNeighbor(int i, int index) {
		int n = 0;
		for (int k = 0; k < ctab[i].length; k++) {
			int j = ctab[i][k];
			if (atoms[j].getAtno() != 1 && n++ == index) {
				return j;
			}
		}
		return -1;
	}

	/**
	 * Bond order between two atoms: 1, 2, 3, 4 for aromatic, 0 if not bonded.
	 */
	private int bondOrder(int i, int j) {
		int b = btab[i][j];
		return (b < 0) ? 0 : mol.getBond(b).getType();
	}

	private int maxBondOrder(int i) {
		int max = 0;
		for (int k = 0; k < ctab[i].length; k++) {
			int t = bondOrder(i, ctab[i][k]);
			if (t != MolBond.AROMATIC && t > max) {
				max = t;
			}
		}
		return max;
	}

	private boolean doubleBondedTo(int i, int atno, int except) {
		for (int k = 0; k < ctab[i].length; k++) {
			int j = ctab[i][k];
			if (j != except && atoms[j].getAtno() == atno && bondOrder(i, j) == 2) {
				return true;
			}
		}
		return false;
	}

	private boolean hasTripleTo(int i, int atno) {
		for (int k = 0; k < ctab[i].length; k++) {
			int j = ctab[i][k];
			if (atoms[j].getAtno() == atno && bondOrder(i, j) == 3) {
				return true;
			}
		}
		return false;
	}

	private int countDoubleBonded(int i, int atno) {
		int n = 0;
		for (int k = 0; k < ctab[i].length; k++) {
			int j = ctab[i][k];
			if (atoms[j].getAtno() == atno && bondOrder(i, j) == 2) {
				n++;
			}
		}
		return n;
	}

	private int countNeighbors(int i, int atno) {
		int n = 0;
		for (int k = 0; k < ctab[i].length; k++) {
			if (atoms[ctab[i][k]].getAtno() == atno) {
				n++;
			}
		}
		return n;
	}

	private int countHalogens(int i) {
		return countNeighbors(i, 9) + countNeighbors(i, 17) + countNeighbors(i, 35) + countNeighbors(i, 53);
	}

	private boolean hasSingleBondedHetero(int i) {
		for (int k = 0; k < ctab[i].length; k++) {
			int j = ctab[i][k];
			int z = atoms[j].getAtno();
			if ((z == 7 || z == 8) && bondOrder(i, j) == 1) {
				return true;
			}
		}
		return false;
	}

	private boolean hasCarbonylNeighbor(int i, int except) {
		for (int k = 0; k < ctab[i].length; k++) {
			int j = ctab[i][k];
			if (j != except && atoms[j].getAtno() == 6 && doubleBondedTo(j, 8, -1)) {
				return true;
			}
		}
		return false;
	}

	private boolean hasAromaticNeighbor(int i) {
		for (int k = 0; k < ctab[i].length; k++) {
			if (aromAtom[ctab[i][k]]) {
				return true;
			}
		}
		return false;
	}
}
