/*
 * Runs Hückel-style molecular-orbital calculations over the conjugated chains of a molecule. A
 * Charge model finds the chains, and inherited HMO methods build and solve each chain's
 * Hamiltonian. setMolecule or the Molecule constructor must run first: it builds the Charge model
 * and marks aromatic atoms as conjugated. Each compute method walks the atoms, lets the Charge
 * model expand a chain from every chargeable atom not yet covered, and evaluates that chain.
 * Per-atom energies are the chain's value minus its value with that atom removed under a weight
 * parameter, then ranked into an order array; a valence error stops each computation early.
 */
package beldetia.calculations;

import beldetia.struc.Molecule;

public class HuckelAnalysis extends HMO {
    private double[] alphas = null;
    /**
     * Filled by computeEigenSystem and indexed as coefficients[eigen slot][orbital] in
     * computeBondOrderRow.
     */
    private double[][] coefficients = null;
    private double[] chargeDensities = null;
    private double[] freeValences = null;
    private double[] energies = null;
    /**
     * Counterparts of energies and energyOrder computed with getAlternateWeight.
     */
    private double[] energiesAlt = null;
    /**
     * energyOrder[atom] is the atom's position in permutation, or NO_INDEX when it has no energy
     * or, with conjugatedFirst, is not conjugated.
     */
    private int[] energyOrder = null;
    private int[] orderAlt = null;
    /**
     * Atom indices in ranked order, shared by both ranking methods.
     */
    private int[] permutation = null;
    private double[][] bondOrders = null;
    /**
     * Each atom's one-based slot in the solved eigen system, hence the - 1 when indexing
     * coefficients.
     */
    private int[] eigenIndex = null;
    /**
     * Per atom: sum of its bond orders, with each neighbour outside the chain counted as 1.
     */
    private double freeValenceTotals[] = null;
    /**
     * conjugated marks aromatic atoms; hasHydrogen marks aromatic atoms with an H neighbour.
     */
    private boolean[] conjugated = null;
    private boolean[] hasHydrogen = null;
    private Charge chargeModel;
    private int occupiedCount = 0;
    private double totalEnergy = Double.NaN;
    int atomCount;
    private final int NO_INDEX = -1;
    /**
     * When true, ranking puts conjugated atoms first and clears the energies of the others.
     */
    private boolean conjugatedFirst = true;
    boolean anyConjugated = false;
    boolean valid;
    boolean ready;
    
    
    /**
     * Leaves molecule and chargeModel unset; setMolecule must be called before any other method.
     */
    public HuckelAnalysis() {
        super();
    }

    
    public HuckelAnalysis(Molecule molecule) {
        super();
        this.molecule = molecule;
        ready = false;
        initialize();
    }
    
    
    /**
     * Drops all earlier results and rebuilds the Charge model for the new molecule.
     */
    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
        ready = false;
        initialize();
    }
    
    
    public boolean isValid() {
        return valid;
    }

    
    /**
     * A valence error always forces invalid; otherwise the given flag is used.
     */
    private void setValid(boolean angyConjugated) {
        if(this.chargeModel.valenceError) { this.valid = false; return; }
        this.valid = angyConjugated;
    }

    
    /**
     * Reports only the valence error, so it is not the negation of isValid: a molecule with no
     * conjugated atoms can be neither valid nor invalid.
     */
    public boolean isInvalid() {
        return chargeModel.valenceError;
    }
    
    
    /* Sets up the indexing of the atoms of the molecule, then
     * marks the atoms of the molecule as conjugated or not.*/
    private void initialize() {
        this.atomCount = molecule.getAtomCount();
        this.conjugated = new boolean[atomCount];
        this.hasHydrogen = new boolean[atomCount];        
        // The model is initialised before markConjugated, which reads isAromatic and the neighbour
        // lists from it.
        this.chargeModel = new Charge();
        this.chargeModel.initMolecule(molecule);
        this.chargeModel.initialize2();
		// Results from an earlier molecule are dropped, so the result getters return null until
		// recomputed.
		this.alphas = null;
        this.coefficients = null;
        this.chargeDensities = null;
        this.freeValences = null;        
        this.energies = null;
		this.energiesAlt = null;
        this.energyOrder = null;
		this.orderAlt = null;
        this.permutation = null;
        this.bondOrders = null;
        this.totalEnergy = Double.NaN;
        this.anyConjugated = false;
        markConjugated();
	}
    
    
    /**
     * Ranks atoms by pairwise moves: moveElement(i, j) puts j ahead of i, so conjugated atoms go
     * first, and among them lower or equal energy goes first. Comparisons with NaN are false, so a
     * NaN energy causes no move in that test.
     */
    private void computeOrder() {
        // Returns early on a valence error, leaving permutation and energyOrder as zero-filled
        // arrays.
        if(chargeModel.valenceError) return;
        for(int i = 0; i < this.atomCount; i++)
            permutation[i] = i;

        for(int i = 0; i < this.atomCount; i++) {
            for(int j = i + 1; j < this.atomCount; j++) {
                if(conjugatedFirst) {
                    if((!conjugated[i]) && conjugated[j]) moveElement(i, j, permutation);
                    if(conjugated[i] && (!conjugated[j])) moveElement(j, i, permutation);
                    if(conjugated[i] && conjugated[j]) {
                        if(energies[j] <= energies[i]) moveElement(i, j, permutation);
                    }
                }
                else {
                    if(energies[j] <= energies[i]) moveElement(i, j, permutation);
                    else if(Double.isNaN(energies[i]) && (!Double.isNaN(energies[j]))) moveElement(i, j, permutation);
                    else if((!Double.isNaN(energies[i])) && Double.isNaN(energies[j])) moveElement(j, i, permutation);
                }
            }
        }
        // energyOrder is indexed by atom: permutation [2, 0, 1] gives energyOrder[2] = 0,
        // energyOrder[0] = 1 and energyOrder[1] = 2, with NaN or non-conjugated atoms set to
        // NO_INDEX instead.
        if(conjugatedFirst) {
            for(int i = 0; i < this.atomCount; i++) {
				int n = permutation[i];
				if(!Double.isNaN(energies[n])) {
					if(conjugated[n]) energyOrder[n] = i;
					else energyOrder[n] = NO_INDEX;
				}
                else energyOrder[n] = NO_INDEX;
			}
			// Done after ranking, so non-conjugated atoms show NaN in getEnergies.
			for(int i = 0; i < this.atomCount; i++) {
				if(!conjugated[i])
                    energies[i] = Double.NaN;
			}
        }
        else {
			for(int i = 0; i < this.atomCount; i++) {
				int n = permutation[i];
				if(!Double.isNaN(energies[n])) energyOrder[n] = i;
				else energyOrder[n] = NO_INDEX;
			}
        }
    }

    
    /**
     * Conjugated here means aromatic in the Charge model, and hydrogen neighbours are only checked
     * for aromatic atoms.
     */
    private void markConjugated() {
        for(int i = 0; i < this.atomCount; i++) {
            this.conjugated[i] = false;
            this.hasHydrogen[i] = false;
            if(this.chargeModel.isAromatic(i)) {
                this.conjugated[i] = true;
                this.anyConjugated = true;
                String symbol;
                for(int j = 0; j < this.chargeModel.neighbors[i].length; j++) {
                    int neighbor = this.chargeModel.neighbors[i][j];
                    symbol = chargeModel.getSymbol(neighbor);
                    if(symbol.equals("H")) {
						hasHydrogen[i] = true;
					}
                }
            }
        }
    }
    
    
    private void moveElement(int I, int J, int[] permutation) {
        int i = 0;
        while(permutation[i] != I) i++;
        int j = 0;
        while(permutation[j] != J) j++;
        if((j - i) > 1) {
            // permutation changes:
            int store = permutation[j];
            int k = 0;
            while(j - k > i) {
                permutation[j - k] = permutation[j - k - 1];
                k++;
            }
            permutation[i] = store;
        }
        else if(j > i) {
            int store = permutation[i];
            permutation[i] = permutation[j];
            permutation[j] = store;
        }
    }

    
    /**
     * For each conjugated atom, stores the full-chain value minus the value with that atom removed
     * under its getAtomWeight parameter, then ranks the atoms. The arrays are allocated before the
     * valence check, so on a valence error getEnergies and getEnergyOrder return zeros.
     */
    public void computeAtomEnergies() {
		this.energies = new double[atomCount];
        this.permutation = new int[atomCount];
		this.energyOrder = new int[atomCount];
		int[] store = new int[atomCount];
		double[] store2 = new double[atomCount];
		int iEnd;
        double givenEnergy;
		prepareSystem(2);
		if(chargeModel.valenceError) return;
        setValid(anyConjugated);
		for(int j = 0; j < atomCount; j++) {
            // store marks atoms already covered by a chain, so each chain is evaluated once,
            // starting from its first chargeable atom in index order.
            if(chargeModel.chargeable[j] == 1 && store[j] == 0) {
                chargeModel.distributeFromAtom(j);
                iEnd = chargeModel.chainCount;
                for(int k = 0; k < iEnd; k++)
                    store[chargeModel.chainAtoms[k]] = 1;
                // The full-chain value has to be taken before any atom is removed.
                givenEnergy = computeEnergy();

                for(int k = 0; k < iEnd; k++) {
                    int l = chargeModel.chainAtoms[k];
                    if(conjugated[l]) {
                        store2[l] = givenEnergy - computeEnergyWithout(l);
                    }
                }
                // Resets the weight parameter so the next chain's full value is not computed under
                // this chain's last atom weight.
                setParameter(0);
            }
        }
		// Atoms never evaluated keep 0 in store2 and become NaN, and so does an exact zero
		// difference.
		setEnergies(store2);
		computeOrder();
    }

    
    /**
     * Removes the atom in place: its slot becomes NO_INDEX and chainCount drops by one while the
     * Hamiltonian is built and solved with the atom's weight. Slot and count are restored
     * afterwards, so later calls see the full chain. The atom must be among the first chainCount
     * chain entries.
     */
    private double computeEnergyWithout(int particularAtom) {
		if(chargeModel.valenceError) return Double.NaN;
		int index = indexOfAtom(particularAtom);
		chargeModel.chainAtoms[index] = NO_INDEX;
		chargeModel.chainCount--;
		buildHamiltonian(chargeModel.atomCount, molecule, chargeModel.chainAtoms,
            chargeModel.chainCount, chargeModel.chargedAtoms, chargeModel.atomGroup, chargeModel.nitrogenPartner);
		setParameter(getAtomWeight(particularAtom));
		solveHamiltonian(molecule);

		chargeModel.chainAtoms[index] = particularAtom;
		chargeModel.chainCount++;
		return sumOccupiedEnergies();
	}

    
    /**
     * Evaluates the current chain under whatever weight parameter is currently set.
     */
    private double computeEnergy() {
		if(chargeModel.valenceError) return Double.NaN;
		buildHamiltonian(chargeModel.atomCount, molecule, chargeModel.chainAtoms,
            chargeModel.chainCount, chargeModel.chargedAtoms, chargeModel.atomGroup,
            chargeModel.nitrogenPartner);
		solveHamiltonian(molecule);
		return sumOccupiedEnergies();
	}

    
    /* gets the eigenvalues and eigenvectors*/
	private void computeEigenSystem() {
		this.alphas = computeAlphas();
		this.coefficients = computeCoefficients();
	}

    
    /**
     * A 0 marks an atom with no computed value and is stored as NaN.
     */
    private void setEnergies(double[] energies) {
		for(int i = 0; i < atomCount; i++) {
			if(energies[i] == 0) {
				this.energies[i] = Double.NaN;
			}
            else this.energies[i] = energies[i];
		}
	}

    
    /**
     * Returns the field array itself; null before computeAtomEnergies.
     */
    public double[] getEnergies() {
		return this.energies;
	}
    
    
    public int[] getEnergyOrder() {
        return this.energyOrder;
    }
    

    /**
     * Integer weight from element and environment. Carbon gets -1 when aromatic or neutral with
     * three neighbours. Aromatic nitrogen gets -1 with two neighbours, or three and charge +1.
     * Non-aromatic nitrogen gets -2 for group code 100 or 1300, else -1 with two neighbours.
     * Oxygen gets -1 with one neighbour and a charge other than -1. Everything else gets 0, e.g.
     * an aromatic sulfur.
     */
    private int getAtomWeight(int atomIndex) {
        int alpha = 0;
        String symbol = chargeModel.getSymbol(atomIndex);
        int atomCharge = chargeModel.atoms[atomIndex].getCharge();
        if(symbol.equals("C")) {
            if(chargeModel.isAromatic(atomIndex)) alpha = -1;
            else if(atomCharge == 0) {
                if(chargeModel.neighbors[atomIndex].length == 3) alpha = -1;
            }
        }
        else if(symbol.equals("N")) {
            if(chargeModel.isAromatic(atomIndex)) {
                int neighborCount = chargeModel.neighbors[atomIndex].length;
                if(neighborCount == 2) alpha = -1;
                else if(neighborCount == 3 && atomCharge == 1)	alpha = -1;
            }
            else {
                if(chargeModel.atomGroup[atomIndex] == 100 || chargeModel.atomGroup[atomIndex] == 1300) alpha = -2;
                else if(chargeModel.neighbors[atomIndex].length == 2) alpha = -1;
            }
        }
        else if(symbol.equals("O")) {
            if(chargeModel.neighbors[atomIndex].length == 1 && atomCharge != -1) alpha = -1;
        }
        else if(symbol.equals("B")) alpha = 0;
        else if(symbol.equals("S")) {
            if(chargeModel.isAromatic(atomIndex)) alpha = 0;
        }
        return alpha;
    }
	
    
    /**
     * Same pass as computeAtomEnergies, but with getAlternateWeight, filling energiesAlt and
     * orderAlt. energies and energyOrder stay as they were, while permutation is reallocated.
     */
    public void computeAlternateEnergies() {
		this.energiesAlt = new double[atomCount];
        this.orderAlt = new int[atomCount];
		this.permutation = new int[atomCount];
		int[] store = new int[atomCount];
		double[] store2 = new double[atomCount];
		int iStart;
		int iEnd;
        double givenEnergy;
		prepareSystem(2);
		if(chargeModel.valenceError) return;
        setValid(anyConjugated);
		for(int j = 0; j < atomCount; j++) {
			iStart = j;
			if(chargeModel.chargeable[j] == 1 && store[j] == 0) {
				chargeModel.distributeFromAtom(iStart);
				iEnd = chargeModel.chainCount;
				for(int k = 0; k < iEnd; k++)
					store[chargeModel.chainAtoms[k]] = 1;
				givenEnergy = computeEnergy();
				for(int k = 0; k < iEnd; k++) {
					int l = chargeModel.chainAtoms[k];
					if(conjugated[l]) {
						store2[l] = givenEnergy - computeAlternateEnergyWithout(l);
					}
				}
                setParameter(0);
			}
		}
		setAlternateEnergies(store2);
		computeAlternateOrder();
    }

    
    /**
     * Same in-place removal and restore as computeEnergyWithout, with getAlternateWeight.
     */
    private double computeAlternateEnergyWithout(int particularAtom) {
		if(chargeModel.valenceError) return Double.NaN;
		int index = indexOfAtom(particularAtom);
		chargeModel.chainAtoms[index] = NO_INDEX;
		chargeModel.chainCount--;
		buildHamiltonian(chargeModel.atomCount, molecule, chargeModel.chainAtoms, chargeModel.chainCount,
            chargeModel.chargedAtoms, chargeModel.atomGroup, chargeModel.nitrogenPartner);
		setParameter(getAlternateWeight(particularAtom));
		solveHamiltonian(molecule);

		chargeModel.chainAtoms[index] = particularAtom;
		chargeModel.chainCount++;
		return sumOccupiedEnergies();
	}

    /**
     * Weights are only 2 or 3. Non-aromatic N gets 3 with group code 100 or 1300, or with three
     * neighbours and a charge other than +1. Non-aromatic O or S gets 3 with two neighbours and a
     * charge other than +1. Aromatic atoms and all other cases stay 2.
     */
    private int getAlternateWeight(int atomIndex) {
        int alpha = 2;
        String symbol = chargeModel.getSymbol(atomIndex);
        int neighborCount = chargeModel.neighbors[atomIndex].length;
        int atomCharge = chargeModel.atoms[atomIndex].getCharge();
        if(symbol.equals("N")) {
            if(chargeModel.isAromatic(atomIndex)) {
                if(neighborCount == 3 && atomCharge != 1) alpha = 2;
            }
            else {
                if(chargeModel.atomGroup[atomIndex] == 100 || chargeModel.atomGroup[atomIndex] == 1300)
                    alpha = 3;
                else if(neighborCount == 3 && atomCharge != 1) alpha = 3;
            }
        }
        else if(symbol.equals("O")) {
            if(chargeModel.isAromatic(atomIndex)) alpha = 2;
            else if(neighborCount == 2 && atomCharge != 1) alpha = 3;
        }
        else if(symbol.equals("S")) {
            if(chargeModel.isAromatic(atomIndex)) alpha = 2;
            else if(neighborCount == 2 && atomCharge != 1) alpha = 3;
        }
        return alpha;
    }

    
    private void setAlternateEnergies(double[] energies) {
		for(int i = 0; i < atomCount; i++) {
			if(energies[i] == 0) {
				this.energiesAlt[i] = Double.NaN;
			}
			else this.energiesAlt[i] = energies[i];
		}
	}

    
	/**
	 * Same ranking as computeOrder over energiesAlt and orderAlt; the valence check happens in
	 * computeAlternateEnergies before this is called.
	 */
	private void computeAlternateOrder() {
		for(int i = 0; i < atomCount; i++)
			this.permutation[i] = i;
		for(int i = 0; i < atomCount; i++) {
			for(int j = i + 1; j < atomCount; j++) {
                if(conjugatedFirst) {
                    if((!conjugated[i]) && conjugated[j]) moveElement(i, j, permutation);
                    if(conjugated[i] && (!conjugated[j])) moveElement(j, i, permutation);
                    if(conjugated[i] && conjugated[j]) {
                        if(energiesAlt[j] <= energiesAlt[i])
                            moveElement(i, j, permutation);
                    }
                }
                else {
                    if(energiesAlt[j] <= energiesAlt[i])
                        moveElement(i, j, permutation);
                    else if(Double.isNaN(energiesAlt[i]) && (!Double.isNaN(energiesAlt[j])))
                        moveElement(i, j, permutation);
                    else if((!Double.isNaN(energiesAlt[i])) && Double.isNaN(energiesAlt[j]))
                        moveElement(j, i, permutation);
                }
			}
		}
		if(conjugatedFirst) {
			for(int i = 0; i < atomCount; i++) {
				int n = permutation[i];
				if(!Double.isNaN(energiesAlt[n])) {
					if(conjugated[n]) orderAlt[n] = i;
					else orderAlt[n] = NO_INDEX;
				}
                else orderAlt[n] = NO_INDEX;
			}
			for(int i = 0; i < atomCount; i++) {
				if(!conjugated[i])
                    energiesAlt[i] = Double.NaN;
			}
        }
        else {
            for(int i = 0; i < atomCount; i++) {
                int n = permutation[i];
                if(!Double.isNaN(energiesAlt[n])) orderAlt[n] = i;
                else orderAlt[n] = NO_INDEX;
            }
        }
    }

    
    public double[] getAlternateEnergies() {
		return this.energiesAlt;
    }
    
    
    public int[] getAlternateOrder() {
        return this.orderAlt;
    }

	
    /**
     * Sums the full-chain value over all chains after prepareSystem(1). A valence error returns
     * before anything changes, leaving totalEnergy as it was (NaN after initialize).
     */
    public void computeTotalEnergy() {
        if(chargeModel.valenceError) return;
        prepareSystem(1);
        int[] store = new int[atomCount];
		int iEnd;
        this.totalEnergy = 0;
		for(int j = 0; j < atomCount; j++) {
			if(chargeModel.chargeable[j] == 1 && store[j] == 0) {
                chargeModel.distributeFromAtom(j);
				iEnd = chargeModel.chainCount;
				for(int k = 0; k < iEnd; k++)
					store[chargeModel.chainAtoms[k]] = 1;
                this.totalEnergy += computeEnergy();
			}
		}
        // A sum of exactly 0, including when there are no chargeable atoms, becomes NaN and marks
        // the result invalid.
        if(this.totalEnergy == 0)  {
            this.totalEnergy = Double.NaN;
            setValid(false);
        }
        else setValid(true);
    }

    
    public double getTotalEnergy() {
        return this.totalEnergy;
    }

	
	/**
	 * Fills per-atom charge densities and free valences from each solved chain, indexed by atom.
	 * The arrays are allocated before the valence check, so on a valence error they hold zeros
	 * rather than NaN.
	 */
	public void computeDensities() {
		prepareSystem(1);
        int[] store = new int[atomCount];
		int iEnd;
		double[] iVec;
		double[] store2 = new double[atomCount];
		double[] store3 = new double[atomCount];
		this.chargeDensities = new double[atomCount];
        this.freeValences = new double[atomCount];
		if(chargeModel.valenceError) return;
		for(int j = 0; j < atomCount; j++) {
            this.chargeDensities[j] = Double.NaN;
            this.freeValences[j] = Double.NaN;
        }
		int count1 = 0;
        int count2 = 0;
		for(int j = 0; j < atomCount; j++) {
			if(chargeModel.chargeable[j] == 1 && store[j] == 0) {
				chargeModel.distributeFromAtom(j);
				iEnd = chargeModel.chainCount;
				// Single-atom chains are skipped, so their atoms keep NaN and do not count toward
				// validity.
				if(iEnd > 1) {
					for(int k = 0; k < iEnd; k++) {
						store[chargeModel.chainAtoms[k]] = 1;
						count1++;
					}
                    // The returned value is unused; the call solves the chain before densityVector
                    // and freeValenceVector are read.
                    computeEnergy();
					iVec = densityVector();
					double[] iFree = freeValenceVector();
					for(int k = 0; k < iEnd; k++) {
						int l = chargeModel.chainAtoms[k];
						this.chargeDensities[l] = iVec[l];
                        this.freeValences[l] = iFree[l];
					}
				}
			}
		}
		// Valid only if at least one chain had more than one atom.
		if(count1 == 0) setValid(false);
        else setValid(true);
	}

	
    public double[] getChargeDensities() {
		return this.chargeDensities;
	}
    
    
    public double[] getFreeValences() {
        return this.freeValences;
    }

	
	/**
	 * For each chain, solves it, takes the eigen index and occupied-orbital count, loads
	 * eigenvalues and coefficients, and fills one bond-order row per chain atom. bondOrders and
	 * freeValenceTotals are reallocated on each call, so the row sums start from zero.
	 */
	private void computeBondOrders() {
		prepareSystem(1);
        int[] store = new int[atomCount];
		int iEnd;
		this.bondOrders = new double[atomCount][atomCount];
        this.freeValenceTotals = new double[atomCount];
		if(chargeModel.valenceError) return;
		for(int j = 0; j < this.atomCount; j++) {
			if(chargeModel.chargeable[j] == 1 && store[j] == 0) {
                chargeModel.distributeFromAtom(j);
        		iEnd = chargeModel.chainCount;
                for(int k = 0; k < iEnd; k++)
                    store[chargeModel.chainAtoms[k]] = 1;
                computeEnergy();
        		this.eigenIndex = getEigenIndex();
        		this.occupiedCount = countOccupied();
        		computeEigenSystem();
        		for(int k = 0; k < iEnd; k++) {
        			int l = chargeModel.chainAtoms[k];
        			computeBondOrderRow(l);
        		}
			}
		}
	}
	
	
	/**
	 * The bond order to each in-chain neighbour is 1 plus the sum, over occupied orbitals, of 2 *
	 * c_i * c_k, i.e. two electrons per orbital. Example: one occupied orbital with coefficients
	 * 0.5 and 0.5 gives 1 + 0.5 = 1.5.
	 */
	private void computeBondOrderRow(int atomIndex) {
        int i = atomIndex;
		double sum;
		int index1;
		int index2;
		int index3;

		index1 = this.eigenIndex[i] - 1;

		for(int j = 0; j < chargeModel.neighbors[i].length; j++) {
			int k = chargeModel.neighbors[i][j];
			// Neighbour indices of atomCount or more have no row and are skipped.
			if(k >= atomCount) continue;
            index2 = indexOfAtom(k);
			// indexOfAtom serves only as a membership test; neighbours outside the current chain
			// get 0.
			if(index2 != NO_INDEX) {
				index3 = this.eigenIndex[k] - 1;
				for(int mo = 0; mo < this.occupiedCount; mo++) {
					sum = 2 * this.coefficients[index1][mo] * this.coefficients[index3][mo];
					this.bondOrders[i][k] += sum;
				}
				this.bondOrders[i][k] = 1 + this.bondOrders[i][k];
			}
			else this.bondOrders[i][k] = 0;
		}
        // Sum of the non-zero row entries plus 1 for each neighbour not counted; e.g. three
        // neighbours with two in-chain orders of 1.5 give 1.5 + 1.5 + 1 = 4.
        int count = 0;
		for(int j = 0; j < atomCount; j++) {
			if(this.bondOrders[i][j] != 0) {
                this.freeValenceTotals[i] += this.bondOrders[i][j];
                count++;
            }
		}
        int missingValence = chargeModel.neighbors[i].length - count;
        this.freeValenceTotals[i] += missingValence;
        // Prints the total with the one-based atom number to standard output.
        System.out.println(this.freeValenceTotals[i] + "  " + (i+1));
	}

    
    public boolean isReady() {
        return this.ready;
    }

    
    /**
     * Position of atomIndex among the first chainCount chain entries, or -1.
     */
    private int indexOfAtom(int atomIndex) {
        int index = -1;
        for(int i = 0; i < chargeModel.chainCount; i++) {
            if(chargeModel.chainAtoms[i] == atomIndex)
                return i;
        }
        return index;
    }
	

}
