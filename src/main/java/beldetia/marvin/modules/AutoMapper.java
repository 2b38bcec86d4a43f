package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;

/**
 * AutoMapper can take an unmapped reaction and map it automatically.
 * It can be used through modfunc(): an RxnMolecule is mapped in place and returned,
 * or null is returned if no valid mapping was found.
 * Also there is a static method to do the same (public static void mapReaction(RxnMolecule rxn)).
 * Another type of input is an Integer: a map number that the AutoMapper never uses for new atom maps.
 */
public class AutoMapper extends MarvinModule {
    /**
     * Mapping mode that will force the AutoMapper to assign new mapping
     * number to unmapped atoms without trying to reduce the number of
     * bonds changing between atoms with different atom map values.
     */
    public final static int ORPHANS = 1;
    /**
     * Mapping mode that will force the AutoMapper to assign new mapping
     * number to unmapped atom in a dynamic manner.
     */
    public final static int COMPLETE = 2;
    /**
     * Default value of the complexity threshold.
     */
    public final static float DEFAULT_COMPLEXITY_THRESHOLD = 1000000f;

    /*
     * An atom in the reaction is identified by an integer of the form
     * (MAP_BLOCK_SIZE << moleculeIndex) + atomIndex. The molecule index is
     * looked up from the block number (encoded >> 10) in MOLECULE_BY_BLOCK.
     */
    private final static int MAP_BLOCK_SIZE = 1024;
    private final static int MAX_MOLECULES = 6;
    private final static int MAX_CANDIDATES = 10;
    private final static int MAX_MAP_NUMBERS = MAP_BLOCK_SIZE - 1;
    private final static int[] MOLECULE_BY_BLOCK;


    private RxnMolecule reaction = null;
    // Mapping mode: it can be ORPHANS or COMPLETE
    private int MAPPING_MODE = COMPLETE;

    // the iterator uses this reaction
    private RxnMoleculeAtomIterator reactantIterator = null;
    private RxnMoleculeAtomIterator productIterator = null;

    // atom index ranges
    private int productAtomCount = 0;

    // < --- mapping parameters --- >

    private int reactantAtomCount = 0;
    private int maxCarbonCount = 0;

    // handle 'pre mapped' atoms, ie. with given atom map (map != 0)
    // first dim. size changes dynamically
    private int[][] preMappedAtoms = null;
    private int preMappedAtomCount = 0;
    private int existingMapCount = 0;

    // atoms mapped based on MCS
    private int[][] mcsMappedAtoms = null;
    private int mcsMappedAtomCount = 0;

    private boolean[] usedMapNumbers = new boolean[MAX_MAP_NUMBERS];
    private boolean[] reservedMapNumbers = new boolean[MAX_MAP_NUMBERS];

    private int positionCount = 0; // count of reactant atoms to be mapped, size of atom group arrys

    private int unmappedAtomCount = 0;

    private int maxMapIndex = 0;

    private int mapIndexCursor = -1;

    private float complexityThreshold = 1000000f;

    private int[] state = null;

    private int[] baseNumbers = null;


    // control the traversal fo the states
    private boolean searchDone = false;
    private int currentPosition = 0;


    private boolean[] valueExtraFlag = null;
    private int[] positionToReactantAtom = null;
    // assumes that reactant atom #i is the starting atom in group #i
    private int[][] valueToProductAtom = null;

    // holds the actual mapping information per molecule.
    // The values are the map numbers of the atoms.
    private int[][] productAtomMap = null;
    private int[][] reactantAtomMap = null;

    private int[] candidateProductAtoms = null;
    private int[] reactantMapMatrix = null;
    private int[] productMapMatrix = null;

    private int[][] candidateStates = null;
    private float[] scores = null;
    private int mapCount = 0;

    private CommonStructureSearch structureSearch = null;

    static {
        // Block numbers are 1 << moleculeIndex, so only entries 1, 2, 4, 8, 16, 32 and 64 hold
        // molecule indices 0 to 6. Every other block decodes to a negative value. The table
        // reaches block 64, which covers every index allowed by MAX_MOLECULES.
        int[] tmp = {
            // molecule index by block number (encoded atom >> 10)
                -1,  0,  1, -1,  2, -1, -1, -1,  3, -1, -1, -1, -1, -1, -1, -1,
                 4, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                 6
        };
        MOLECULE_BY_BLOCK = tmp;
    }

    /**
     * Two iterators are needed because loops over reactantIterator call helpers that iterate with
     * productIterator, such as findReactantIndexByMap and addCandidateGroup. A helper must not
     * move the iterator its caller is looping with.
     */
    public AutoMapper() {
        structureSearch = new CommonStructureSearch();
        structureSearch.setBondTypeMatching(true);
        structureSearch.setAtomTypeMatching(true);
        structureSearch.setChargeMatching(false);
        structureSearch.setRingBondMatching(true);
        structureSearch.setIsotopeMatching(true);
        reactantIterator = new RxnMoleculeAtomIterator();
        productIterator = new RxnMoleculeAtomIterator();
        // just in case
        resetMapFlags();
    }

    /**
     * Set the mapping mode of AutoMapper.
     * Valid options are AutoMapper.COMPLETE and AutoMapper.ORPHANS.
     * The default option is AutoMapper.COMPLETE.
     *
     * @param i Atom map numbering method
     */
    public void setMappingMode(int i) {
        MAPPING_MODE = i;
    }

    /**
     * Use complexity threshold to disregard the remapping of a reaction with many arbitrary atom mappings
     *
     * @param n the threshold for the number of candidate states
     */
    public void setComplexityThreshold(float n) {
        complexityThreshold = n;
    }

    /**
     * This will set the private member reaction to rxnmol.
     * Also will initialize the iterators, and the mapping.
     * @param rxnmol the rxnmol which atoms are to be mapped
     */
    public void setReaction(RxnMolecule rxnmol) throws AutoMapperException {
		// Molecule indices are encoded in blocks that only reach MAX_MOLECULES, so larger
		// reactions are rejected before any member is changed.
		if (rxnmol.getReactantCount() > MAX_MOLECULES || rxnmol.getProductCount() > MAX_MOLECULES) {
			throw new AutoMapperException("RxnMolecule too big: at most " +
				MAX_MOLECULES + " reactants/products per reaction are allowed.");
		}

		reaction = rxnmol;
        reactantIterator.setMolecule(reaction);
        productIterator.setMolecule(reaction);

        initMapping();

        // fall back: use old mapping if there is already valid mapping
        // or no mapping requested
        if (unmappedAtomCount == 0 || productAtomCount == 0 || MAPPING_MODE != COMPLETE) {
            return;
        }


        searchDone = false;
        // restore starting state
        currentPosition = 0;

        // Exhaustive enumeration. Each complete, collision-free state is scored and ranked, then
        // the odometer advances until it wraps.
        while (!searchDone) {
            if (advanceState()) {
                insertScore(computeScore());
            }
            incrementState();
        }

    }

    /**
     * Invokes setForbiddenMap() for given integer objects and then
     * calls map() for RxnMolecule objects if possible.
     * @param obj Integer or RxnMolecule object
     * @return RxnMolecule object or null if obj is Integer
     */
    public Object modfunc(Object obj) {
        // Integer input only records a forbidden number and returns null. RxnMolecule input is
        // mapped in place and returned, or null is returned when mapping fails. Any other type
        // returns null.
        if(obj instanceof Integer) {
            setForbiddenMap(((Integer)obj).intValue());
        } else if(obj instanceof RxnMolecule) {
            try {
                map((RxnMolecule)obj);
                return obj;
            } catch (AutoMapperException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The given number will not be used for new atom maps.
     * @param fm Integer for forbidden mapping number
     */
    public void setForbiddenMap(int fm) {
        // fm must be between 0 and MAX_MAP_NUMBERS - 1, or the array access throws. Setting both
        // flags keeps the number out of the scoring numbers and out of the final numbers.
        usedMapNumbers[fm] = true;
        reservedMapNumbers[fm] = true;
    }
    /**
     * The usual way to use AutoMapper:
     * get a reaction (will be changed in place) and invoke map(rxn).
     * Will throw an exception if map() cannot handle the reaction.
     * @param input the unmapped reaction
     */
    public void map(RxnMolecule input) throws AutoMapperException {
        setReaction(input);
        // Fails only in COMPLETE mode with atoms on both sides, when no state was ranked and
        // nothing was paired in advance or by MCS.
        if ((getMapCount() == 0) && (preMappedAtomCount + mcsMappedAtomCount == 0) && (productAtomCount != 0 && reactantAtomCount != 0 && MAPPING_MODE == COMPLETE)) {
            throw new AutoMapperException("No valid mapping found.");
        }

        setMap(0);
        // this is important because the next reaction does not start with empty maps otherwise
        resetMapFlags();
    }

    /**
     * Will initialize an AutoMapper object and invoke its map(RxnMolecule) method.
     * @param rxn the unmapped reaction
     */
    public static void mapReaction(RxnMolecule rxn) throws AutoMapperException {
        AutoMapper am = new AutoMapper();
        am.map(rxn);
    }

    /**
     * Get the current map count
     * @return number of maps (candidates)
     */
    public int getMapCount() {
        return mapCount;
    }

    /**
     * Use it to map the atoms of the reaction. The private member reaction is changed.
     * Will invoke nextFreeMap() to assign numbers for the new maps.
     * @param stateNumber if 0, will apply the best mapping, greater values will select
     * lower ranked candidates.
     */
    public void setMap(int stateNumber) {
        // Restarts numbering from 1, so new numbers fill the lowest free values. stateNumber
        // selects a row of candidateStates; rows at or above getMapCount() hold no ranked state.
        resetMapCursor();
        if (MAPPING_MODE == COMPLETE) {
            applyMappingState(stateNumber);
        }
        //Add map numbers to unmapped atoms
        reactantIterator.useReactants();
        reactantIterator.reset();
        while (reactantIterator.hasNext()) {
            MolAtom atom = reactantIterator.getAtom2();
            if (atom.getAtomMap() == 0) {
                atom.setAtomMap(nextFreeMap(usedMapNumbers));
            }
            reactantIterator.next();
        }
        reactantIterator.useProducts();
        reactantIterator.reset();
        while (reactantIterator.hasNext()) {
            MolAtom atom = reactantIterator.getAtom2();
            if (atom.getAtomMap() == 0) {
                atom.setAtomMap(nextFreeMap(usedMapNumbers));
            }
            reactantIterator.next();
        }
    }

    /**
     * Removes the atom maps that are not in use from reactants and products.
     * Maps mcsMappedAtoms (mapping by MCS).
     * Maps the atoms of the candidate state stateNumber.
     */
    private void applyMappingState(int stateNumber) {
        //Remove possible arbitrary map numbers
        reactantIterator.useReactants();
        reactantIterator.reset();
        while (reactantIterator.hasNext()) {
            MolAtom atom = reactantIterator.getAtom2();
            // Clears every number not marked used, keeping pre-mapped and forbidden numbers.
            // Numbers written by an earlier setMap call are therefore replaced when another
            // stateNumber is applied. Every existing map number must be below MAX_MAP_NUMBERS.
            if (!usedMapNumbers[atom.getAtomMap()]) {
                atom.setAtomMap(0);
            }
            reactantIterator.next();
        }
        reactantIterator.useProducts();
        reactantIterator.reset();
        while (reactantIterator.hasNext()) {
            MolAtom atom = reactantIterator.getAtom2();
            if (!usedMapNumbers[atom.getAtomMap()]) {
                atom.setAtomMap(0);
            }
            reactantIterator.next();
        }
        //Map mcs mapped atoms
        for (int k = 0; k < mcsMappedAtomCount; ++k) {
            MoleculeGraph reactant = reaction.getReactant(getMoleculeIndex(mcsMappedAtoms[k][0]));
            int mapIndex = nextFreeMap(usedMapNumbers);
            reactant.getAtom(getAtomIndex(mcsMappedAtoms[k][0])).setAtomMap(mapIndex);
            reaction.getProduct(getMoleculeIndex(mcsMappedAtoms[k][1]))
                    .getAtom(getAtomIndex(mcsMappedAtoms[k][1]))
                    .setAtomMap(mapIndex);
        }
        //Map atoms from candidate list position "stateNumber"
        if (productAtomCount > 0 && reactantAtomCount > 0) {
            int active[] = candidateStates[stateNumber];
            for (int y = 0; y < unmappedAtomCount; ++y) {
                // A position is applied unless it sits on its extra "no counterpart" value. Such
                // reactant atoms stay 0 here and receive a fresh number later in setMap.
                if (!valueExtraFlag[y] || active[y] != (baseNumbers[y] - 1)) {
                    int moleculeIndex = getMoleculeIndex(positionToReactantAtom[y]);
                    int atomIndex = getAtomIndex(positionToReactantAtom[y]);
                    MoleculeGraph reactant = reaction.getReactant(moleculeIndex);
                    int mapIndex = nextFreeMap(usedMapNumbers);
                    reactant.getAtom(atomIndex).setAtomMap(mapIndex);
                    //Target no necessarily exist
                    int nextMoleculeIndex = getMoleculeIndex(valueToProductAtom[y][active[y]]);
                    // The chosen value may decode to molecule -1. In that case only the reactant
                    // atom is numbered.
                    if (nextMoleculeIndex != -1) {
                        int nextAtomIndex = getAtomIndex(valueToProductAtom[y][active[y]]);
                        reaction.getProduct(nextMoleculeIndex)
                                .getAtom(nextAtomIndex)
                                .setAtomMap(mapIndex);
                    }
                }
            }
        }
    }

    /**
     * Fills up 2D arrays: productAtomMap, reactantAtomMap.
     * Consistently copies values from state.
     * A product atom whose molecule index decodes to -1 is not set.
     */
    private void fillMapMatrices() {
        clearUnreservedMaps();
        // Numbering restarts at 1 for each state and skips reserved numbers, so pre-mapped and MCS
        // numbers keep their places across states.
        resetMapCursor();

        for (int y = 0; y < unmappedAtomCount; ++y) {
            if (valueExtraFlag[y] && state[y] == (baseNumbers[y] - 1)) {
                continue; // these atoms have no counterpart in this state
            }
            // get from position
            int moleculeIndex = getMoleculeIndex(positionToReactantAtom[y]);
            int atomIndex = getAtomIndex(positionToReactantAtom[y]);

            int ind = nextFreeMap(reservedMapNumbers);
            reactantAtomMap[moleculeIndex][atomIndex] = ind;

            // get to value. That is the atom with the same mapping number on the opposite side
            int otherMoleculeIndex = getMoleculeIndex(valueToProductAtom[y][state[y]]);
            if (otherMoleculeIndex != -1) {
                int otherAtomIndex = getAtomIndex(valueToProductAtom[y][state[y]]);
                productAtomMap[otherMoleculeIndex][otherAtomIndex] = ind;
            }
        }
        //Atoms without counterpart has unique atommap
        reactantIterator.useReactants();
        reactantIterator.reset();
        while (reactantIterator.hasNext()) {
            int mi = reactantIterator.getMoleculeIndex();
            int ai = reactantIterator.getAtomIndex();
            if (reactantAtomMap[mi][ai] == 0) {
                reactantAtomMap[mi][ai] = nextFreeMap(reservedMapNumbers);
            }
            reactantIterator.next();
        }
        reactantIterator.useProducts();
        reactantIterator.reset();
        while (reactantIterator.hasNext()) {
            int mi = reactantIterator.getMoleculeIndex();
            int ai = reactantIterator.getAtomIndex();
            if (productAtomMap[mi][ai] == 0) {
                productAtomMap[mi][ai] = nextFreeMap(reservedMapNumbers);
            }
            reactantIterator.next();
        }
    }

    /**
     * Zeroes every entry whose number is not reserved, so numbers from the previous state do not
     * leak into this one.
     */
    private void clearUnreservedMaps() {
        //Remove marginal maps, which can be changed
        for (int y = 0; y < MAX_MOLECULES; ++y) {
            for (int x = 0; x < productAtomCount; ++x) {
                if (!reservedMapNumbers[productAtomMap[y][x]]) {
                    productAtomMap[y][x] = 0;
                }
            }
            for (int x = 0; x < reactantAtomCount; ++x) {
                if (!reservedMapNumbers[reactantAtomMap[y][x]]) {
                    reactantAtomMap[y][x] = 0;
                }
            }
        }
    }

    private void resetMapFlags() {
        for (int i = 0; i < MAX_MAP_NUMBERS; ++i) {
            usedMapNumbers[i] = false;
            reservedMapNumbers[i] = false;
        }
    }

    /**
     * Advances the current position as long as the state stays valid, i.e. the atoms at the
     * positions so far do not refer to the same product atom.
     *
     * @return true if the state is complete
     */
    private boolean advanceState() {
        // Steps back first because the loop pre-increments. From the initial position 0, the first
        // check lands on position 0. After incrementState, it re-checks the position that just
        // changed. Positions after currentPosition are 0 here, because incrementState resets every
        // position it carries past.
        currentPosition--;
        boolean valid = true;
        // advance as long as possible
        while (valid && currentPosition != (unmappedAtomCount - 1)) {
            currentPosition++;
            // and only if it's valid
            valid = isStateValid();
        }
        return valid;
    }

    /**
     * Check if any previous position maps to the same product atom as the current position.
     * @return  the validity of the current state
     */
    private boolean isStateValid() {
        for (int x = 0; x < currentPosition; ++x) {
            // Earlier positions that sit on their extra "no counterpart" value are skipped, so
            // several reactant atoms may stay unpaired at the same time.
            if (!valueExtraFlag[x] || state[x] != (baseNumbers[x] - 1)) {
                if (valueToProductAtom[x][state[x]] == valueToProductAtom[currentPosition][state[currentPosition]]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Odometer step. It increments the current position, or resets it to 0 and carries to the
     * previous position when it already holds baseNumbers - 1. When the carry runs past position
     * 0, every state has been enumerated and searchDone stays true.
     */
    private void incrementState() {
        searchDone = true;
        while (searchDone && currentPosition != -1) {
            if (state[currentPosition] == baseNumbers[currentPosition] - 1) {
                state[currentPosition] = 0;
                currentPosition--;
            } else {
                state[currentPosition]++;
                searchDone = false;
            }
        }
    }

    private float computeScore() {
        // fill productAtomMap and reactantAtomMap
        fillMapMatrices();
        /*
         * Compare productMapMatrix with reactantMapMatrix. Both contain the bond flags of the
         * reaction indexed by map numbers; every difference lowers the score.
         */
        float score = 0f;

        countReactantBonds();
        countProductBonds();
        for (int i = 0; i < reactantMapMatrix.length; ++i) {
            // Each pair whose bond value differs between the sides costs the absolute difference.
            // A bond present on one side only costs its full value. 0 is the best possible score
            // and scores only go down.
            score -= Math.abs(productMapMatrix[i] - reactantMapMatrix[i]);
        }
        return score;
    }

    private void countReactantBonds() {
        countBonds(true);
    }

    private void countProductBonds() {
        countBonds(false);
    }

    private void countBonds(boolean getReactantBonds) {
        clearBondCounts(getReactantBonds);
        int moleculeCount = getReactantBonds
            ? reaction.getReactantCount()
            : reaction.getProductCount();
        for (int mi = 0; mi < moleculeCount; ++mi) {
            Molecule m = (getReactantBonds)
                ? reaction.getReactant(mi)
                : reaction.getProduct(mi);
            // count all bonds of molecule
            int[][] bt = m.getBtab();
            for(int y = 0; y < bt.length; ++y) {
                for(int x = 0; x < y; ++x) {
                    int bond = bt[y][x];
                    if (bond != -1) {
                        addBondCount(getReactantBonds, mi, y, x,
                                     m.getBond(bond).getFlags() & 7);
                    }
                }
            }
        }
    }

    private void clearBondCounts(boolean getReactantBonds) {
        int[] bondCounter = (getReactantBonds) ? reactantMapMatrix : productMapMatrix;
        for (int i = 0; i < bondCounter.length; ++i) {
            bondCounter[i] = 0;
        }
    }

    // index: mi = molecule's index
    // stores the bond type value at the triangular index of the two atoms' map numbers:
    // larger * (larger - 1) / 2 + smaller
    private void addBondCount(boolean way, int mi, int atom1, int atom2, int value) {
        int[][] atomMap = (way) ? reactantAtomMap : productAtomMap;
        // The rows hold the map numbers of the current state. Both sides then land in one index
        // space, so bonds between atoms with equal numbers compare directly.
        atom1 = atomMap[mi][atom1] - 1;
        atom2 = atomMap[mi][atom2] - 1;

        int[] matrix = (way) ? reactantMapMatrix : productMapMatrix;
        if (atom1 < atom2) {
            // Stores the value at the triangular index of an unordered pair of map numbers, after
            // shifting both to start at 0. Map numbers 3 and 5 become 2 and 4, giving 4 * 3 / 2 +
            // 2 = 8. The matrices therefore need maxMapIndex * (maxMapIndex - 1) / 2 entries,
            // which is what allocateArrays reserves.
            matrix[atom2 * (atom2 - 1) / 2 + atom1] = value;
        } else {
            matrix[atom1 * (atom1 - 1) / 2 + atom2] = value;
        }
    }

    private void insertScore(float score) {
        // Keeps at most MAX_CANDIDATES states, sorted by descending score. When the list is full,
        // a state scoring below the last one is dropped; otherwise the last slot is given up before
        // insertion. Because the scan uses strict >, a new state goes ahead of earlier states with
        // an equal score.
        if (mapCount == MAX_CANDIDATES) {
            if (score < scores[MAX_CANDIDATES - 1]) {
                return;
            }
            mapCount--;
        }
        int insPos = 0;
        while (insPos < mapCount && scores[insPos] > score) {
            insPos++;
        }
        for (int i = mapCount; i > insPos; --i) {
            scores[i] = scores[i-1];
            System.arraycopy(candidateStates[i-1], 0, candidateStates[i], 0, candidateStates[i-1].length);
        }
        scores[insPos] = score;
        // The state is copied because state keeps changing as the search continues.
        System.arraycopy(state, 0, candidateStates[insPos], 0, state.length);
        mapCount++;
    }

    /**
     * Init the following data members: maxMapIndex, preMappedAtoms, mcsMappedAtoms,
     * baseNumbers, valueExtraFlag, valueToProductAtom, productAtomMap, reactantAtomMap,
     * positionToReactantAtom.
     */
    private void initMapping() {
        mapCount = 0;
        preMappedAtomCount = 0;
        mcsMappedAtomCount = 0;
        maxMapIndex = 0;

        initAtomCounts();// this will also update atom counts and the maxMapIndex
        allocateArrays();

        mapPreMappedAtoms();

        // run mcs mapping only if product atom count and carbon count are high enough
        if (MAPPING_MODE == COMPLETE && productAtomCount - preMappedAtomCount > 5 && maxCarbonCount >= 6) {
            runMcsSearch();
        }

        // The positions to search are the reactant atoms that are neither pre-mapped nor paired by
        // MCS. existingMapCount counts only reactant-side pre-mapped atoms.
        unmappedAtomCount = reactantAtomCount - existingMapCount - mcsMappedAtomCount;

        // no point to try out more if the mode is ORPHANS
        if (MAPPING_MODE == COMPLETE && unmappedAtomCount != 0 && productAtomCount != 0) {
            positionCount = 0;
            // assemble the possible values for each position
            int index;
            reactantIterator.useReactants();
            reactantIterator.reset();
            while (reactantIterator.hasNext()) {
                //reactant index
                index = encodeAtom(reactantIterator.getMoleculeIndex(),
                                   reactantIterator.getAtomIndex());
                MolAtom atom = reactantIterator.getAtom2();
                if (!isPreMapped(index) && atom.isMappable()) {
                    addCandidateGroup(index, atom.getAtno(), atom.getMassno());
                }
                reactantIterator.next();
            }
            // The product of the base numbers is the number of states the search would enumerate.
            // It is kept as a float because it outgrows int quickly: 20 positions with 4 values
            // each give about 1.1e12. Above the threshold no position is searched, and setReaction
            // returns without candidates.
            if (countCandidateStates() > complexityThreshold) {
                unmappedAtomCount = 0;
            }
        }
    }

    private float countCandidateStates() {
        float stateCount = 1f;
        for (int i = 0; i < unmappedAtomCount; ++i) {
            stateCount *= baseNumbers[i];
        }
        return stateCount;
    }

    /**
     * preMappedAtoms gets filled with the encoded indices of the atoms concerned, and traversed simultaneously with
     * reactants and then with products
     */
    private void mapPreMappedAtoms() {
        preMappedAtomCount = 0;
        existingMapCount = 0;
        // (re-)mapping: remove all previous mappings if any
        for (int mi = 0; mi < reactantAtomMap.length; ++mi) {
            for (int x = 0; x < reactantAtomMap[mi].length; ++x) {
                reactantAtomMap[mi][x] = 0;
            }
        }
        for (int mi = 0; mi < productAtomMap.length; ++mi) {
            for (int x = 0; x < productAtomMap[mi].length; ++x) {
                productAtomMap[mi][x] = 0;
            }
        }

        reactantIterator.useReactants();
        reactantIterator.reset();
        int productIndex;
        while (reactantIterator.hasNext()) {
            int atomMap = reactantIterator.getAtom2().getAtomMap();
            // Each pre-mapped reactant atom is paired with the first product atom of the same
            // number, or with -1. Reactant atoms that share a number all point to that one product
            // atom.
            if (atomMap != 0) { //<- userdefined mapped atom
                //encode
                productIndex = findReactantIndexByMap(atomMap);
                preMappedAtoms[preMappedAtomCount][0] = encodeAtom(reactantIterator.getMoleculeIndex(),
                                                                   reactantIterator.getAtomIndex());
                preMappedAtoms[preMappedAtomCount][1] = productIndex;
                preMappedAtomCount++;
                existingMapCount++;
                //Map provided maps
                usedMapNumbers[atomMap] = true;
                reservedMapNumbers[atomMap] = true;
                reactantAtomMap[reactantIterator.getMoleculeIndex()][reactantIterator.getAtomIndex()] = atomMap;
                if (productIndex != -1) {
                    // save counterpart map no.
                    productAtomMap[getMoleculeIndex(productIndex)][getAtomIndex(productIndex)] = atomMap;
                }
            }
            reactantIterator.next();
        }
        reactantIterator.useProducts();
        reactantIterator.reset();
        while (reactantIterator.hasNext()) {
            int atomMap = reactantIterator.getAtom2().getAtomMap();
            productIndex = encodeAtom(reactantIterator.getMoleculeIndex(), reactantIterator.getAtomIndex());
            // Product atoms whose number matched no reactant atom are recorded with -1 on the
            // reactant side. This keeps them out of the candidate lists, and their numbers are
            // reserved too.
            if (atomMap != 0 && !isProductMapped(productIndex)) {
                preMappedAtoms[preMappedAtomCount][0] = -1;
                preMappedAtoms[preMappedAtomCount][1] = productIndex;
                preMappedAtomCount++;
                //Map provided maps
                usedMapNumbers[atomMap] = true;
                reservedMapNumbers[atomMap] = true;
                productAtomMap[reactantIterator.getMoleculeIndex()][reactantIterator.getAtomIndex()] = atomMap;
            }
            reactantIterator.next();
        }
    }

    /**
     * Get the first encoded product atom by its mapNumber.
     * @param mapNumber Atom mapping number to fetch
     * @return the encoded product atom, or -1 if none has this map number
     */
    private int findReactantIndexByMap(int mapNumber) {
        productIterator.useProducts();
        productIterator.reset();
        while (productIterator.hasNext()) {
            if (productIterator.getAtom2().getAtomMap() == mapNumber) {
                return encodeAtom(productIterator.getMoleculeIndex(), productIterator.getAtomIndex());
            }
            productIterator.next();
        }
        // nothing found...
        return -1;
    }

    /**
     * Uses the common str. search class to get the greatest mcs
     * from reactants to products. Each found atommap will be filled with the new map number.
     */
    private void runMcsSearch() {
        int reactantCount = reaction.getReactantCount();

        resetMapCursor();

        int[][][] candidates = new int[reaction.getReactantCount()][reaction.getProductCount()][];
        boolean[][] processedTwice = new boolean[reaction.getReactantCount()][reaction.getProductCount()];
        boolean[][] processedOnce = new boolean[reaction.getReactantCount()][reaction.getProductCount()];
        boolean[][] zero = new boolean[reaction.getReactantCount()][reaction.getProductCount()];

        // Repeats while any reactant-product pair that is not exhausted has a common structure,
        // mapping the largest one each round. A pair can be chosen twice and is then skipped, so a
        // reactant is matched against the same product at most twice.
        while (findNextMcs(candidates, processedOnce, processedTwice, zero)) {
            int[] largest = selectBestPair(candidates, processedOnce, processedTwice);
            int alpha = largest[0];
            int beta = largest[1];
            // create new mappings
            // using candidates[alpha][beta] as an int array of correspondent product atoms
            addMcsMapping(alpha, beta, candidates[alpha][beta]);
            // The second selection of a pair marks it exhausted.
            if (processedOnce[alpha][beta]) {
                processedTwice[alpha][beta] = true;
            }
            processedOnce[alpha][beta] = true;
            for (int x = 0; x < reactantCount; ++x) {
                for (int y = 0; y < zero[x].length; ++y) {
                    zero[x][y] = false;
                }
            }
        }
    }

    private boolean findNextMcs(int[][][] mcs, boolean[][] processedOncePrev,
                                boolean[][] processedTwicePrev,
                                boolean[][] prevZero) {
        int reactantCount = reaction.getReactantCount();
        int productCount = reaction.getProductCount();
        int[] max = null;
        for (int alpha = 0; alpha < reactantCount; ++alpha) {
            Molecule reactant = reaction.getReactant(alpha);
            for (int beta = 0; beta < productCount; ++beta) {
                if (processedOncePrev[alpha][beta] && processedTwicePrev[alpha][beta]) {
                    continue;
                }
                if (prevZero[alpha][beta]) {
                    continue;
                }
                Molecule product = reaction.getProduct(beta);
                // Find MCS between molecules
                mcs[alpha][beta] = null;
                structureSearch.setMolecules(reactant, product);
                // Passes the indices of atoms that already carry a map number, on both molecules,
                // to structureSearch before its result is read.
                applyMappedAtoms(alpha, beta);
                if (structureSearch.search()) {
                    max = structureSearch.getMapping();
                    mcs[alpha][beta] = max;
                }
            }
        }
        return max != null;
    }

    // Find the pair of molecules with the largest common structure
    private int[] selectBestPair(int[][][] mcs, boolean[][] processedOncePrev,
                                 boolean[][] processedTwicePrev) {
        int max = 0;
        int reactantCount = reaction.getReactantCount();
        int productCount = reaction.getProductCount();
        int alpha = -1;
        int beta = -1;
        for (int x = 0; x < reactantCount; ++x) {
            for (int y = 0; y < productCount; ++y) {
                if (processedOncePrev[x][y] && processedTwicePrev[x][y]) {
                    continue;
                }
                int match = countNonNull(mcs[x][y]);
                // Strict > keeps the first pair in reactant-major order among pairs of equal size.
                if (match > max) {
                    max = match;
                    alpha = x;
                    beta = y;
                }
            }
        }
        return new int[] {alpha, beta};

    }

    private void applyMappedAtoms(int a, int b) {
        int[] atomMap = reactantAtomMap[a];
        for (int n = 0; n < atomMap.length; ++n) {
            if (atomMap[n] != 0) {
                structureSearch.excludeQueryAtom(n);
            }
        }
        atomMap = productAtomMap[b];
        for (int n = 0; n < atomMap.length; ++n) {
            if (atomMap[n] != 0) {
                structureSearch.excludeTargetAtom(n);
            }
        }
    }

    // Counts the number of values(neighbours) whose values are not -1
    private int countNonNull(int[] in) {
        if (in == null) {
            return 0;
        }
        int n = 0;
        for (int i = 0; i < in.length; ++i) {
            n += (in[i] != -1) ? 1 : 0;
        }
        return n;
    }

    private void addMcsMapping(int reactant, int product, int[] mcs) {
        // mcs[i] is the product atom index matched to reactant atom i, or -1 when it has no match.
        for (int i = 0; i < mcs.length; ++i) {
            if (mcs[i] == -1) {
                continue;
            }
            int reactantIndex = encodeAtom(reactant, i);
            // Atoms already paired on either side, or not mappable, are skipped, so each atom
            // appears in at most one pair.
            if (!isPreMapped(reactantIndex) &&
                !isProductMapped(encodeAtom(product, mcs[i]))) {
                if (reaction.getReactant(reactant).getAtom(i).isMappable() &&
                    reaction.getProduct(product).getAtom(mcs[i]).isMappable()) {
                    //Mappable atom
                    mcsMappedAtoms[mcsMappedAtomCount][0] = encodeAtom(reactant, i);
                    mcsMappedAtoms[mcsMappedAtomCount][1] = encodeAtom(product, mcs[i]);
                    mcsMappedAtomCount++;
                    int mapIndex = nextFreeMap(reservedMapNumbers);
                    // Reserving the number stops fillMapMatrices from handing it out again during
                    // scoring.
                    reservedMapNumbers[mapIndex] = true;
                    reactantAtomMap[reactant][i] = mapIndex;
                    productAtomMap[product][mcs[i]] = mapIndex;
                }
            }
        }
    }

    /**
     * checks if the reactant atom is already pre-mapped or MCS mapped
     * @param value the encoded atom index
     * @return true if the reactant atom is already mapped
     */
    private boolean isPreMapped(int value) {
        return isMapped(value, 0);
    }

    /**
     * checks if the product atom is already pre-mapped or MCS mapped
     * @param value the encoded atom index
     * @return true if the product atom is already mapped
     */
    private boolean isProductMapped(int value) {
        return isMapped(value, 1);
    }

    /**
     * checks if the provided value is present inside the given column of the pre-mapped or MCS mapped atoms.
     */
    private boolean isMapped(int value, int column) {
        for (int i = 0; i < preMappedAtomCount; ++i) {
            if (preMappedAtoms[i][column] == value) {
                return true;
            }
        }
        for (int i = 0; i < mcsMappedAtomCount; ++i) {
            if (mcsMappedAtoms[i][column] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a new candidate state position with unmapped counterpart atoms in the molecules at opposite side.
     * @param reactantIndex Molecule and Atom encoded atom index
     * @param atomCode      atomic number of the atom
     * @param massNumber    mass number of the atom
     */
    private void addCandidateGroup(int reactantIndex, int atomCode, int massNumber) {
        int valueCount = 0;
        int index;
        productIterator.useProducts();
        productIterator.reset();
        while (productIterator.hasNext()) {
            MolAtom atom = productIterator.getAtom2();
            // Candidates must match both atomic number and mass number, so an isotope pairs only
            // with the same isotope.
            if (atom.getAtno() == atomCode &&
                    atom.getMassno() == massNumber) {
                index = encodeAtom(productIterator.getMoleculeIndex(), productIterator.getAtomIndex());
                if (!isProductMapped(index) && atom.isMappable()) {
                    candidateProductAtoms[valueCount++] = index;
                }
            }
            productIterator.next();
        }

        // if there are more such unmapped atoms among the reactants than among the products,
        // add an extra slot to the range for having no counterpart.
        boolean inProducts = countMatchingAtoms(atomCode, massNumber, false) >
                countMatchingAtoms(atomCode, massNumber, true);

        int a = 0;
        // keep the positions ordered by ascending base number
        while (a < positionCount && baseNumbers[a] < (valueCount + (inProducts ? 1 : 0))) {
            a++;
        }
        // move values to higher position until we find our place. insertion sorting.
        for (int i = positionCount; i > a; --i) {
            baseNumbers[i] = baseNumbers[i - 1];
            valueExtraFlag[i] = valueExtraFlag[i - 1];
            positionToReactantAtom[i] = positionToReactantAtom[i - 1];
            System.arraycopy(valueToProductAtom[i - 1], 0, valueToProductAtom[i], 0, valueToProductAtom[i - 1].length);
        }
        valueExtraFlag[a] = inProducts;
        baseNumbers[a] = valueCount + (inProducts ? 1 : 0);
        positionToReactantAtom[a] = reactantIndex;

        // Only valueCount entries are copied. The index of the extra value equals valueCount.
        System.arraycopy(candidateProductAtoms, 0, valueToProductAtom[a], 0, valueCount);
        valueToProductAtom[a][valueCount] = 0;
        // increase positions
        positionCount++;
    }

    private void resetMapCursor() {
        mapIndexCursor = 0;
    }

    /**
     * Pre-increments the cursor, so after resetMapCursor the first result is at least 1. Number 0
     * is skipped because it means "unmapped". The returned number is not marked in usedMaps.
     * Numbers stay unique only because the cursor moves forward until the next resetMapCursor. The
     * result must stay below MAX_MAP_NUMBERS.
     */
    private int nextFreeMap(boolean[] usedMaps) {
        while (usedMaps[++mapIndexCursor] ||
               mapIndexCursor == 0) {
            // no-op, find first 'false' parameter value
        }
        return mapIndexCursor;
    }

    private int countMatchingAtoms(int atomCode, int massNo, boolean isEductSide) {
        int count = 0;
        // The flag is inverted. isEductSide true iterates the products and checks the product
        // column of the paired lists. false iterates the reactants and checks the reactant column.
        productIterator.setReactantSide(!isEductSide);
        productIterator.reset();
        while (productIterator.hasNext()) {
            MolAtom atom = productIterator.getAtom2();
            if (atom.getAtno() == atomCode && atom.getMassno() == massNo &&
                    !isMapped(encodeAtom(productIterator.getMoleculeIndex(),
                                         productIterator.getAtomIndex()),
                              isEductSide ? 1 : 0)) {
                count++;
            }
            productIterator.next();
        }
        return count;
    }

    private int encodeAtom(int moleculeIndex, int atomIndex) {
        // Encodes a molecule index and an atom index as one int. The molecule index selects a
        // power-of-two block of 1024 and the atom index is the offset. Example: molecule 2, atom 5
        // gives (1024 << 2) + 5 = 4101. The atom index must stay below 1024, or it spills into the
        // block bits.
        return (MAP_BLOCK_SIZE << moleculeIndex) + atomIndex;
    }

    private int getMoleculeIndex(int encodedIndex) {
        // Decodes the block part of encodeAtom: 4101 >> 10 is block 4, and MOLECULE_BY_BLOCK[4] is
        // 2. An encoded 0 decodes to molecule -1, which callers treat as "no counterpart". The -1
        // marker itself must be checked before decoding, because -1 >> 10 is -1 and is not a valid
        // table index.
        return MOLECULE_BY_BLOCK[encodedIndex >> 10];
    }

    private int getAtomIndex(int encodedIndex) {
        // The remainder by the block size recovers the atom index: 4101 % 1024 is 5.
        return encodedIndex % MAP_BLOCK_SIZE;
    }

    private void initAtomCounts() {
        reactantAtomCount = 0;
        for (int i = 0; i < reaction.getReactantCount(); ++i) {
            MoleculeGraph reactant = reaction.getReactant(i);
            reactantAtomCount += reactant.getAtomCount();
        }
        productAtomCount = 0;
        for (int i = 0; i < reaction.getProductCount(); ++i) {
            MoleculeGraph product = reaction.getProduct(i);
            productAtomCount += product.getAtomCount();
        }

        int carbonCountA = 0;
        // find the maximal atom map and count the carbon atoms on both sides
        reactantIterator.useReactants();
        reactantIterator.reset();
        while (reactantIterator.hasNext()) {
            MolAtom atom = reactantIterator.getAtom2();
            if (atom.getAtomMap() > maxMapIndex) {
                maxMapIndex = reactantIterator.getAtom2().getAtomMap();
            }
            carbonCountA += (atom.getAtno() == 6) ? 1 : 0;
            reactantIterator.next();
        }
        int carbonCountB = 0;
        reactantIterator.useProducts();
        reactantIterator.reset();
        while (reactantIterator.hasNext()) {
            MolAtom atom = reactantIterator.getAtom2();
            if (atom.getAtomMap() > maxMapIndex) {
                maxMapIndex = reactantIterator.getAtom2().getAtomMap();
            }
            carbonCountB += (atom.getAtno() == 6) ? 1 : 0;
            reactantIterator.next();
        }

        maxCarbonCount = Math.max(carbonCountA, carbonCountB);
        // Upper bound for map numbers: the largest existing number plus one fresh number per atom.
        // Example: a largest existing number of 4, with 10 reactant and 9 product atoms, gives 24.
        // The bond matrices then get 24 * 23 / 2 = 276 entries.
        maxMapIndex += productAtomCount + reactantAtomCount + 1;
    }

    private void allocateArrays() {
        int maxLen = maxMapIndex * (maxMapIndex - 1) / 2;
        // Arrays sized for an earlier reaction are reused when state is long enough. Product-sized
        // arrays regrow only when productAtomCount exceeds the shortest product row. The bond
        // matrices regrow only when maxLen grows.
        if (state != null && state.length >= reactantAtomCount) {
            // happy case, when the arrays are greater than needed, no need to reallocate.
            // find the shortest product atom map row
            int arrayLength = productAtomMap[0].length;
            for (int n = 1; n < MAX_MOLECULES; ++n) {
                if (arrayLength > productAtomMap[n].length) {
                    arrayLength = productAtomMap[n].length;
                }
            }
            if (productAtomCount > arrayLength) {
                valueToProductAtom = new int[state.length][productAtomCount + 1];
                preMappedAtoms = new int[reactantAtomCount + productAtomCount][2];
                productAtomMap = new int[MAX_MOLECULES][productAtomCount];
                candidateProductAtoms = new int[productAtomCount];
            }
            if (maxLen > productMapMatrix.length) {
                productMapMatrix = new int[maxLen];
                reactantMapMatrix = new int[maxLen];
            }
        } else {
            state = new int[reactantAtomCount];
            baseNumbers = new int[reactantAtomCount];
            valueExtraFlag = new boolean[reactantAtomCount];
            positionToReactantAtom = new int[reactantAtomCount];
            valueToProductAtom = new int[reactantAtomCount][productAtomCount + 1];


            productAtomMap = new int[MAX_MOLECULES][productAtomCount];
            reactantAtomMap = new int[MAX_MOLECULES][reactantAtomCount];
            candidateProductAtoms = new int[productAtomCount];
            candidateStates = new int[MAX_CANDIDATES][reactantAtomCount];
            preMappedAtoms = new int[maxMapIndex][2];
            mcsMappedAtoms = new int[reactantAtomCount][2];
            scores = new float[MAX_CANDIDATES];
            reactantMapMatrix = new int[maxLen];
            productMapMatrix = new int[maxLen];
        }
    }

    /**
     * Debug output to standard error for the current reaction.
     */
    protected void dump() {
        System.err.println("=== dump ===");
        System.err.println("size = " + unmappedAtomCount);
        System.err.println("reactantAtomCount = " + reactantAtomCount);
        System.err.println("productAtomCount = " + productAtomCount);
        System.err.println("maxMapIndex = " + maxMapIndex);
        System.err.println("preMappedAtomCount = " + preMappedAtomCount);
        System.err.println("mcsMappedAtomCount = " + mcsMappedAtomCount);

        System.err.print("preMappedAtoms = ");
        for (int i = 0; i < preMappedAtomCount; ++i) {
            System.err.print(describeAtom(preMappedAtoms[i][0]) + " -> " + describeAtom(preMappedAtoms[i][1]) + " ");
        }
        System.err.println();

        System.err.print("mcsMappedAtoms = ");
        for (int i = 0; i < mcsMappedAtomCount; ++i) {
            System.err.print(describeAtom(mcsMappedAtoms[i][0]) + " -> " + describeAtom(mcsMappedAtoms[i][1]) + " ");
        }
        System.err.println();

        reactantIterator.useReactants();
        reactantIterator.reset();
        while (reactantIterator.hasNext()) {
            System.err.println("reactantAtomMap[ " + reactantIterator.getMoleculeIndex() + " ][ " + reactantIterator.getAtomIndex() + " ] = " + reactantAtomMap[reactantIterator.getMoleculeIndex()][reactantIterator.getAtomIndex()]);
            reactantIterator.next();
        }
        reactantIterator.useProducts();
        reactantIterator.reset();
        while (reactantIterator.hasNext()) {
            System.err.println("productAtomMap[ " + reactantIterator.getMoleculeIndex() + " ][ " + reactantIterator.getAtomIndex() + " ] = " + productAtomMap[reactantIterator.getMoleculeIndex()][reactantIterator.getAtomIndex()]);
            reactantIterator.next();
        }

        System.err.print("state = ");
        for (int i = 0; i < unmappedAtomCount; ++i) {
        System.err.print(state[i] + ", ");
        }
        System.err.println();

        System.err.print("baseNumber = ");
        for (int i = 0; i < unmappedAtomCount; ++i) {
        System.err.print(baseNumbers[i] + ", ");
        }
        System.err.println();

        System.err.print("positionToReactantAtom = ");
        for (int i = 0; i < unmappedAtomCount; ++i) {
        System.err.print(describeAtom(positionToReactantAtom[i]) + ", ");
        }
        System.err.println();

        System.err.println("valueToProductAtom = ");
        for (int i = 0; i < unmappedAtomCount; ++i) {
            for(int x = 0; x < baseNumbers[i]; ++x) {
        System.err.print(describeAtom(valueToProductAtom[i][x]) + ", ");
            }
        System.err.println("");
        }

        System.err.println("productMapMatrix[][] = ");
        for (int i = 0; i < maxMapIndex; ++i) {
            for (int x = 0; x < i; ++x) {
                System.err.print(productMapMatrix[(i) * (i - 1) / 2 + x] + " ");
            }
            System.err.println("");
        }

        System.err.println("reactantMapMatrix[][] = ");
        for (int i = 0; i < maxMapIndex; ++i) {
            for (int x = 0; x < i; ++x) {
                System.err.print(reactantMapMatrix[(i) * (i - 1) / 2 + x] + " ");
            }
            System.err.println("");
        }

        System.err.println("maps=");
        for (int n = 0; n < mapCount; ++n) {
            System.err.print("scores[" + n + "]=" + scores[n] + " map = ");
            for (int x = 0; x < unmappedAtomCount; ++x) {
                System.err.print(describeAtom(positionToReactantAtom[x]) + "->" + describeAtom(valueToProductAtom[x][candidateStates[n][x]]) + ", ");
            }
            System.err.println("");
        }
        System.err.println("=== ---- ===");
    }

    private String describeAtom(int encoded) {
        if (encoded == -1) {
            return "-1";
        }
        return "" + getMoleculeIndex(encoded) + ":" + getAtomIndex(encoded);
    }
    /**
     * An iterator class that wraps a reaction and allows for easy iteration thru the atoms of its reactants
     * or products. The indexes are updated for you (moleculeIndex, atomIndex); reset() and hasNext() also work in loops.
     */
    private class RxnMoleculeAtomIterator {
        private RxnMolecule molecule;
        private boolean reactantSide;
        private int moleculeIndex = -1;
        private int atomIndex = -1;

        public void setMolecule(RxnMolecule molecule) {
            this.molecule = molecule;
            reset();
        }

        /**
         * iterate over the atoms of the reactants.
         */
        public void useReactants() {
            reactantSide = true;
        }

        /**
         * iterate over the atoms of the products.
         */
        public void useProducts() {
            reactantSide = false;
        }

        public void setReactantSide(boolean in) {
            reactantSide = in;
        }

        /**
         * This will move the iterator to the first position in the first molecule. Now the indices are zero.
         */
        public void reset() {
            moleculeIndex = 0;
            atomIndex = 0;
        }

        /**
         * Checks if there is another atom left in the iterator's range.
         * @return true if the current position is still inside the range
         */
        public boolean hasNext() {
            // Past the last molecule nothing is left. Otherwise the result is true while the
            // current molecule has atoms left or another molecule follows.
            if (moleculeIndex >= (reactantSide ? molecule.getReactantCount() : molecule.getProductCount())) {
                return false;
            }
            MoleculeGraph mg;
            if (reactantSide) {
                mg = molecule.getReactant(moleculeIndex);
            } else {
                mg = molecule.getProduct(moleculeIndex);
            }
            if (atomIndex < mg.getAtomCount()) {
                return true;
            }
            return (moleculeIndex + 1) < (reactantSide ? molecule.getReactantCount() : molecule.getProductCount());
        }

        public int getMoleculeIndex() {
            return moleculeIndex;
        }

        public int getAtomIndex() {
            return atomIndex;
        }

        public MolAtom getAtom2() {
            return (reactantSide ? molecule.getReactant(moleculeIndex).getAtom(atomIndex) : molecule.getProduct(moleculeIndex).getAtom(atomIndex));
        }

        public void next() {
            MoleculeGraph mg;
            if (reactantSide) {
                mg = molecule.getReactant(moleculeIndex);
            } else {
                mg = molecule.getProduct(moleculeIndex);
            }
            // After the last atom, wraps to atom 0 of the next molecule.
            if (++atomIndex == mg.getAtomCount()) {
                atomIndex = 0;
                moleculeIndex++;
            }
        }
    }

}
