package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.Vector;

/**
 * This is an aromatization class, which enables both beldetia 
 * and daylight aromatizations.
 * 
 * <P>The beldetia aromatization searches rings with the ring finder and
 * checks them for alternating bonds and a proper electron count; rings
 * fused to aromatic rings are tested again until no more rings change.
 * The daylight aromatization classifies the SSSR rings and ring systems
 * built from them by counting their pi electrons.
 *
 * <P>Aromatic ring bonds get bond type 4 ( aromatic ).
 */

public final class Aromata extends FindAllRings implements CallbackIface {
	
	// Valence number at idx atomic number
	private static final int[] valenceTable = new int[118];
	// Table init 
	static{
		int i = 0;
		// don't change any other table values			
		for( ; i < 118; i++ ){
			valenceTable[i] = 0;
		}
		// A non-zero entry is the electron count of a neutral atom with two single ring bonds. A
		// zero entry sends the atom to the charge rules.
		valenceTable[7] = 2;		// Nitrogen
		valenceTable[8] = 2;		// Oxygen
		valenceTable[16] = 2;		// Sulphur
		valenceTable[34] = 2;		// Selenium
		valenceTable[52] = 2;       // Tellurium
	}
	
	
	// Vectors for filling with non/aromatic ring table
	private Vector aromRingList;
	private Vector nonAromRingList;
	// Actual non/aromatic rings, set only at the end of searching
	private int[][] aromRings = null;
	private int[][] nonAromRings = null;
	
	// Original bond types of the molecule
	private int[] bondTypes = null;

	// Bond index
	private int[][] bondIndex;
	
	// Grin invariant of the Beldetia Aromatized molecule 
	// when it was accessed last
	private long grinvCC = 0;
	
	private static int FAIL = 0;
	private static int AROMATIC = 1;
	private static int NOT_AROMATIC = 2;

	private int iterations=0;
	private static final int MAX_ITERATIONS = 1000000;

	private long daylightGrinvCC=0;
	/**
	 * Callback to communicate with other objects.
	 *
	 * <P>Supported keys are:
	 * <UL>
	 * <LI><I>setMol</I>: get a <I>MoleculeGraph</I> to aromatize.
	 * <LI><I>aromatize</I>: try some aromatization on the <I>MoleculeGraph</I> set using setMol.
	 				 Optional parameter: Integer, specifies the max. number
	 				 of kekulized rings 
	 * <LI><I>getAromRings</I>: get aromatic rings after the actual aromatization (use this method after setMol + aromatize!):
	 * 			return <I>int[][]</I>
	 * <LI><I>getNonAromRings</I>: get non-aromatic rings after the actual aromatization:
	 * 			return <I>int[][]</I>
	 * <LI><I>daylightAromatize</I>: set the given <I>MoleculeGraph</I> and try some daylight aromatization on it.
	 * <LI><I>getDaylightAromRings</I>: run daylight aromatization on the <I>MoleculeGraph</I> set using setMol
	 * 			without changing it and return the aromatic rings: <I>int[][]</I>
	 * <LI><I>get(Daylight)GrinvCC</I>: get GriNV value of the last Beldetia/Daylight aromatized molecule<I>long value</I>
	 * <LI><I>set(Daylight)GrinvCC</I>: set GriNV value of the last Beldetia/Daylight aromatized molecule, i.e.
	 * 													forget the last one
	 * </UL>
	 *
	 * @param key The key.
	 * @param value The object to be passed to the callback method.
	 * 
	 * @return The object returned by the callback method.
	 */
	public Object callback(String key,Object value){
		if( key == null ){
			// A null key sets the graph, aromatizes it and stores its invariant in one call.
			setMol((MoleculeGraph)value);
			aromatize();
			grinvCC = graph.getGrinvCC();
			return null;
		}
		else if( key.equals("setMol") ){
			setMol((MoleculeGraph)value);
		}
		else if( key.equals("aromatize") ){
			// aromatize itself never empties the lists, so this reset keeps results from an
			// earlier call from piling up.
			reset();
			if( value == null )
				aromatize();
			else if( value instanceof Integer )
				aromatize(false,true,((Integer)value).intValue(),false);
			else if( value instanceof Object[] ){
				Object[] params = (Object[])value;
				if( params.length>1 && params[0] instanceof Boolean && 
						params[1] instanceof Integer)
					aromatize(false,((Boolean)params[0]).booleanValue(),
							((Integer)params[1]).intValue(),false);
			}
			else
				aromatize(false,false);
			grinvCC = graph.getGrinvCC();
		}
		else if( key.equals("getAromRings") )
			return getAromRings();
		else if( key.equals("getNonAromRings") )
			return getNonAromRings();
		else if( key.equals("getGrinvCC") )
			return new Long(grinvCC);
		else if( key.equals("setGrinvCC") )
			grinvCC = ((Long)value).longValue();
		else if( key.equals("getDaylightGrinvCC") )
			return new Long(daylightGrinvCC);
		else if( key.equals("setDaylightGrinvCC") )
			daylightGrinvCC = ((Long)value).longValue();
		else if( key.equals("daylightAromatize") ){
			setMol((MoleculeGraph)value);
			aromatize(true, true, 18, true);
			daylightGrinvCC = graph.getGrinvCC();
			return null;
		}
		else if( key.equals("getDaylightAromRings") ){
			// No setMol here, but a reset as for "aromatize". With false as the first argument,
			// the bonds are left unchanged.
			reset();
			if( value instanceof Integer )
				aromatize(false,true,((Integer)value).intValue(),true);
			else
				aromatize(false,true,18,true);
			daylightGrinvCC = graph.getGrinvCC();
			return getAromRings();
		}
	    return null;
	}
	
	public Aromata(){
		reset();
	}
	public Aromata(MoleculeGraph g){
		super(g);
		reset();		
	}
	
	// Resets internal data for the current aromatization
	private void reset(){
		if( graph != null )
			bondIndex = graph.getCtab();
		if( aromRingList == null )
			aromRingList = new Vector();
		else
			aromRingList.removeAllElements();
		
		if( nonAromRingList == null )
			nonAromRingList = new Vector();
		else
			nonAromRingList.removeAllElements();
			
		aromRings = null;
        nonAromRings = null;
        
        bondTypes = null;
	}
	
	/**
	 * sets the mol, which will be aromatized on aromatize call.
	 * @param g the molecule graph
	 */
	public void setMol(MoleculeGraph g){
		setGraph(g);
		// since the mol is set, the last grinv
		// is forgotten and no longer valid
		grinvCC = -1;
		daylightGrinvCC = grinvCC;
		reset();
	}
	
	/**
	 * @return Array of atom indices of the non-aromatic rings as last 
	 * found by aromatization procedure
	 **/
	public int[][] getNonAromRings(){
		if( nonAromRingList == null )
			return null;
		// Builds a new array from the list on every call.
		nonAromRings = new int[nonAromRingList.size()][];
		nonAromRingList.copyInto(nonAromRings);
		return nonAromRings;
	}
	
	/**
	 * @return Array of atom indices of the aromatic rings after aromatization.
	 **/
	public int[][] getAromRings(){
		if( aromRingList == null )
			return null;
		aromRings = new int[aromRingList.size()][];
		aromRingList.copyInto(aromRings);
		return aromRings;
	}
		
	/**
	 * Aromatizes the molecule: the bonds of the aromatic rings are set
	 * aromatic and the query aromaticity of their atoms is cleared.
	 * The aromatic rings can be got with the getAromRings method.
	 */
	public void aromatize() {
		// Defaults: clear atom infos, clear flags for every ring, at most 18 kekulized rings,
		// ring-finder search.
		aromatize(true, true, 18, false);
	}

	/**
	 * Aromatizes the molecule.
	 * The aromatic rings can be got with the getAromRings method.
	 * <br>
	 * @param _clearAtomInfos if false, then the original bond types of the
	 * molecule are restored, but one should call getAromRings to get the aromatic
	 * rings BEFORE ANY CHANGES ARE MADE to the molecule.
	 */
	public void aromatize(boolean _clearAtomInfos) {
		aromatize(_clearAtomInfos, true, 18, false);
	}
	
	/**
	 * Aromatizes the molecule.
	 * The aromatic rings can be got with the getAromRings method.
	 * <br>
	 * @param _clearAtomInfos if false, then the original bond types of the
	 * molecule are restored, but one should call getAromRings to get the aromatic
	 * rings BEFORE ANY CHANGES ARE MADE to the molecule.
	 * @param _clearAromFlagsForEveryRing passed to the ring search.
	 * <BR>IF THIS PARAMETER IS FALSE THEN THE NONAROMATIC RINGS ARE STORED TOO!!!
	 */
	public void aromatize(boolean _clearAtomInfos, boolean _clearAromFlagsForEveryRing){
		aromatize(_clearAtomInfos, _clearAromFlagsForEveryRing, 18, false);
	}

	/**
	 * Aromatizes the molecule.
	 * The aromatic rings can be got with the getAromRings method.
	 * <br>
	 * @param _clearAtomInfos if false, then the original bond types of the
	 * molecule are restored, but one should call getAromRings to get the aromatic
	 * rings BEFORE ANY CHANGES ARE MADE to the molecule.
	 * @param _clearAromFlagsForEveryRing passed to the ring search.
	 * <BR>IF THIS PARAMETER IS FALSE THEN THE NONAROMATIC RINGS ARE STORED TOO!!!
	 * @param _max_of_kekulized_rings this puts an upper limit on the number of kekulized rings.
	 * @param _useSSSR if false, the ring search will decide which rings to use.
	 * if true, the SSSR rings are used with an electron count (daylight aromatization).
	 */
	public void aromatize(
		boolean _clearAtomInfos,
		boolean _clearAromFlagsForEveryRing,
		int _max_of_kekulized_rings,
		boolean _useSSSR
		) {
		iterations = 0;
		int atomn, bondi, bondn;
		int aromRingi, aromRingn;
		int type;
		int ring[];

		// here we store the integers indicating bond types
		bondn = graph.getBondCount();
		atomn = graph.getAtomCount();
		// Snapshot of every bond type, taken before any bond is changed. applyBondTypes relies on
		// bond indices staying the same.
		bondTypes = new int[bondn];

		for (bondi = 0; bondi < bondn; bondi++) {
			type = graph.getBond(bondi).getType();
			bondTypes[bondi] = type;
		}

		// if the _useSSSR flag is true, the SSSR rings are classified
		if (_useSSSR) {
			int[][] sssr = graph.getSSSR();
			// Marks atoms of any SSSR ring. getPiBondInfo uses these marks to find double bonds
			// leaving the ring set.
			boolean[] isSSSRAATm = new boolean[atomn];
			boolean[] rejectedRings = new boolean[sssr.length];
			boolean[] aromRings = new boolean[sssr.length];
			for (aromRingi = 0; aromRingi < sssr.length; aromRingi++) {
				int[] atoms = sssr[aromRingi];
				for (bondi = 0; bondi < atoms.length; bondi++) {
					isSSSRAATm[atoms[bondi]] = true;
				}
			}
			for (int ringi = 0; ringi < sssr.length; ringi++) {
				ring = sssr[ringi];
				int ringAromki =
					classifyRing(ring, graph, isSSSRAATm);
				// Rings classified FAIL are rejected and never join a ring system. NOT_AROMATIC
				// rings may still become aromatic as part of a system.
				if ((ringAromki == AROMATIC)
					|| allBondsAromatic(ring, graph, btab)) {
					aromRingList.addElement(ring);
					aromRings[ringi] = true;
					continue;
				} else if (ringAromki != NOT_AROMATIC) {
					rejectedRings[ringi] = true;
				}
			}
			// Each ring that is still undecided seeds its own ring-system search.
			for (int ringi = 0; ringi < sssr.length; ringi++) {
				if (aromRings[ringi] || rejectedRings[ringi])
					continue;
				boolean[] isAtomInAromRingSystem = new boolean[atomn];
				boolean[] isRingInSSSR = new boolean[sssr.length];
				boolean[] isRingInAromRingSystem = new boolean[sssr.length];
				markRingAtoms(
					isAtomInAromRingSystem,
					sssr,
					ringi,
					isRingInSSSR);
				isRingInAromRingSystem[ringi] = true;
				int stat =
					searchRingSets(
						isAtomInAromRingSystem,
						sssr,
						isRingInSSSR,
						isRingInAromRingSystem,
						aromRings,
						rejectedRings,
						sssr.length - 1,
						graph,
						isSSSRAATm,
						aromRingList);
				// A timeout (2) stops the remaining seeds. Rings found so far stay in the list.
				if (stat == 2)
					break;
			}
			if (_clearAtomInfos) {
				for (int ringi = 0; ringi < aromRingList.size(); ringi++){
					setRingBondsAromatic(
						((int[]) aromRingList.elementAt(ringi)));
					clearAtomAromaticity(
						((int[]) aromRingList.elementAt(ringi)));
				}
			}
		} else {
			startRingSearch(_max_of_kekulized_rings, _clearAromFlagsForEveryRing);
			for (aromRingi = ringEdges.length - 1; aromRingi >= 0; aromRingi--) {
				if (isAromaticRing(ringEdges[aromRingi], graph, btab)) {
					aromRingList.addElement(ringEdges[aromRingi]);
					setRingBondsAromatic(ringEdges[aromRingi]);
				} else {
					nonAromRingList.addElement(ringEdges[aromRingi]);
				}
			}
	
			// test for fusions: fuse of aromatic with nonaromatic will be aromatic
			do {
				// test the rest if they are aromatic in fusion with aromatic
				aromRingn = nonAromRingList.size();
				// Iterates backwards so removeElementAt does not shift the entries still to be
				// visited.
				for (aromRingi = aromRingn - 1; aromRingi >= 0; aromRingi--) {
					ring = (int[]) nonAromRingList.elementAt(aromRingi);
					if (isAromaticRing(ring, graph, btab)
						|| allBondsAromatic(ring, graph, btab)
						|| isFiveMemberedAromatic(ring, graph, btab)) {
						setRingBondsAromatic(ring);
						aromRingList.addElement(ring);
						nonAromRingList.removeElementAt(aromRingi);
					}
				}
			} while (aromRingn > nonAromRingList.size());
			// Bonds were set aromatic during the search. Here they are put back from the snapshot,
			// but the ring lists keep the result.
			if (!_clearAtomInfos) {
				applyBondTypes(bondTypes, graph);
			} else {
				for (int ringi = 0; ringi < aromRingList.size(); ringi++)
					clearAtomAromaticity(((int[]) aromRingList.elementAt(ringi)));
			}
		}

		// The non-aromatic array is filled only when flags are not cleared for every ring.
		if( !_clearAromFlagsForEveryRing ){
			nonAromRings = new int[nonAromRingList.size()][];
			nonAromRingList.copyInto(nonAromRings);
		}
		// The field is filled only here. The boolean array of the same name above is a
		// per-SSSR-ring flag.
		aromRings = new int[aromRingList.size()][];
		aromRingList.copyInto(aromRings);
	}
	
	
	static void markRingAtoms(
		boolean[] isAtomInAromRingSystem,
		int[][] sssr,
		int ringi,
		boolean[] isRingInSSSR) {
		int[] ring = sssr[ringi];
		for (int atomi = 0; atomi < ring.length; atomi++)
			isAtomInAromRingSystem[ring[atomi]] = true;
		isRingInSSSR[ringi] = true;
	}
	
	// Recursively joins SSSR rings sharing at least two atoms into ring
	// systems and checks each system for aromaticity.
	// Returns 1 if an aromatic system was found, 2 on timeout, 0 otherwise.
	int searchRingSets(
		boolean[] isAtomInAromRingSystem,
		int[][] sssr,
		boolean[] isRingInSSSR,
		boolean[] isRingInAromRingSystem,
		boolean[] isAromaticRings,
		boolean[] isRejectedRings,
		int _allowedNonAromNum, MoleculeGraph g, boolean[] isSSSRAtom,
		Vector aromRingList) {
		boolean[] isRingInSSSRsaved;
		int[] ring;
		int atomNum = g.getAtomCount();
		// Counts calls across one whole aromatize call. Past 1,000,000 the search gives up and
		// returns 2.
		iterations++;
		if(iterations>MAX_ITERATIONS){
			System.err.println("\nWarning: timeout in Daylight Atromatization.");
			System.err.println("The structure:");
			// The cast needs the graph to be a Molecule, otherwise a ClassCastException is thrown.
			System.err.println(((Molecule)g).toFormat("mrv"));
			System.err.println("\n\n");
			return 2;
		}

		/////////////////////////////////////////////////////
		// First examine current state for aromaticity
		isRingInSSSRsaved = new boolean[isAtomInAromRingSystem.length];
		System.arraycopy(
			isAtomInAromRingSystem,
			0,
			isRingInSSSRsaved,
			0,
			isRingInSSSRsaved.length);
		for (int ringLi = 0; ringLi < sssr.length; ringLi++) {
			if (isRingInSSSR[ringLi])
				continue;
			if (isRejectedRings[ringLi])
				continue;
			// Only rings sharing at least two atoms with the current system are joined, i.e. fused
			// rings, not spiro ones.
			if (hasTwoMarked(isAtomInAromRingSystem, sssr[ringLi])) {
				// the ring is joined to the current ring system
				markRingAtoms(
					isAtomInAromRingSystem,
					sssr,
					ringLi,
					isRingInSSSR);

				// Rings already known to be aromatic add their atoms to the pool but are not
				// flagged, so a success does not list them a second time.
				if (!isAromaticRings[ringLi])
					isRingInAromRingSystem[ringLi] = true;
				int[] allAtomPool =
					trueIndices(isAtomInAromRingSystem, atomNum);
				// classifyRing does not use atom order, so the unordered pool of all system atoms
				// can be tested as one unit.
				if (classifyRing(allAtomPool, g, isSSSRAtom) == AROMATIC) {
					for (int ringLi2 = 0; ringLi2 < sssr.length; ringLi2++) {
						if (isRingInAromRingSystem[ringLi2]) {
							aromRingList.addElement(sssr[ringLi2]);
							isAromaticRings[ringLi2] = true;
							isRingInAromRingSystem[ringLi2] = false;
						}
					}
					return 1;
				}

				isRingInAromRingSystem[ringLi] = false;
				// if it is not the best we restore the atoms
				System.arraycopy(
					isRingInSSSRsaved,
					0,
					isAtomInAromRingSystem,
					0,
					isRingInSSSRsaved.length);
				isRingInSSSR[ringLi] = false;
			}
		}

		// NOW we try to add more rings to this
		// _allowedNonAromNum:	the number of nonaromatic rings in the aromaticring sys
		if (--_allowedNonAromNum > 0) {
			for (int ringLi = 0; ringLi < sssr.length; ringLi++) {
				if (isRingInSSSR[ringLi])
					continue;
				if (hasTwoMarked(isAtomInAromRingSystem, sssr[ringLi])) {

					// if it is an aromatic ring we do NOT add it to the 
					// nonaromaticringlist though it is allowed to add to the ring LIST...
					if (!isAromaticRings[ringLi])
						isRingInAromRingSystem[ringLi] = true;
					// the ring is joined to the current ring system
					markRingAtoms(isAtomInAromRingSystem, sssr, ringLi, isRingInSSSR);
					int stat =
						searchRingSets(
							isAtomInAromRingSystem,
							sssr,
							isRingInSSSR,
							isRingInAromRingSystem,
							isAromaticRings, isRejectedRings,
							_allowedNonAromNum,
							g,
							isSSSRAtom,
							aromRingList);
					if (stat > 0)
						return stat;
					isRingInAromRingSystem[ringLi] = false;
					// if it is not the best we restore the atoms
					System.arraycopy(
						isRingInSSSRsaved,
						0,
						isAtomInAromRingSystem,
						0,
						isRingInSSSRsaved.length);
					isRingInSSSR[ringLi] = false;

				}
			}
		}
		return 0;
	}
	
	/**
	* Check if an abstract ring ( array of atom numbers ) consists
	* of aromatic atoms organized in alternating fashion.
	* @param ring the ring atom indices
	* @param mg the MoleculeGraph instance
	* @param bondIndex bond indices by atom index pairs
	*/
	boolean isAromaticRing(
		int[] ring,
		MoleculeGraph mg,
		int[][] bondIndex) {

		int i, j;
		int ring_size = ring.length;
		int stat;

		MolAtom a;

		int previous_valence = 0, current_valence, unknown_valences = 0,
			eleno = 0;
		int bondOrderSum = 0, bondStat = 0, furanView = 0;

		// Rings of fewer than five atoms are never aromatic.
		if (ring_size < 5)
			return false;

		for (i = 0; i < ring.length; i++) {
			a = mg.getAtom(ring[i]);
			eleno = a.getAtno();
			if (!aromAtom(a))
				return false;
			// we examine the bonds of the atom
			// in an aromatic ring the bonds at i+-1 have to be either
			// alternating or aromatic, or both single. The ring cannot
			// contain any other bond pattern
			stat = classifyBondPair(i, ring, mg, bondIndex);
			if(stat==1){
				bondOrderSum++;
			}
			else if (stat==0){
				// furan
				if( countDoubleBonds(a,mg)>1 )return false;
				
				// special: we cannot check for rings which have an AW
				// atom with double+single pattern!
				if( a.getQueryAromaticity() == 1 ){
					furanView++;
					}
				if (eleno == 110) {
					// we have an or-atom
					int possibleAtnos[] = a.getList();
					// Every alternative of the list atom must have the same table valence,
					// otherwise the ring fails. Only the first alternative adds to the sum.
					for (j = 0; j < possibleAtnos.length; j++) {
						eleno = possibleAtnos[j];
	
						// only neutral atoms get their valence from the table
						current_valence = 0;
						if (a.getCharge() == 0)
							current_valence = valenceTable[eleno];
	
						// we check in this case all possible substitutions
						if (j != 0) {
							if (current_valence != previous_valence)
								return false;
						}
						if (current_valence != 0){
							if(j==0)bondOrderSum += current_valence;
						}else {
							if (eleno == 5) {
								// possible boron
								if (a.getCharge() != 0)	return false;
							} else if (eleno == 6) {
								// possible carbon
								if (a.getCharge() == -1) {
									if( j == 0 ){
											bondOrderSum ++;
											bondOrderSum ++;
									}
									else return false;
								} else if (a.getCharge() != 1)
									return false;
	
							} else if (eleno == 7) {
								// possible nitrogen
								if (a.getCharge() == -1) {
									if( j == 0 ){
											bondOrderSum ++;
											bondOrderSum ++;
									}
									else return false;
								} else return false;
							} else return false;
						}
						previous_valence = current_valence;
					}
				} else if (eleno == 238) {
				    return false;
				} else {
					// only neutral atoms get their valence from the table
					current_valence = 0;
					if (a.getCharge() == 0)
						current_valence = valenceTable[eleno];
					// normal atom
					if (current_valence != 0){
							bondOrderSum += current_valence;
					}else {
						if (eleno == 5) {
							// possible boron
							if (a.getCharge() != 0)	return false;
						} else if (eleno == 6) {
							// possible carbon
							if (a.getCharge() == -1){
									bondOrderSum ++;
									bondOrderSum ++;
							}
							else if (a.getCharge() != 1)
								return false;
						} else if (eleno == 7) {
							// possible nitrogen
							if (a.getCharge() == -1){
									bondOrderSum ++;
									bondOrderSum ++;
							}
							else return false;
						} else return false;
					}
				}
			}else
				return false;
		}
		// The ring is aromatic when its electron count is 2 modulo 4. For example, six atoms with
		// alternating bonds add 1 each, giving 6 and remainder 2. Four alternating carbons plus a
		// neutral nitrogen with two single ring bonds give 4 + 2 = 6. A carbon with charge -1 adds
		// 2 instead of 1.
		bondStat = bondOrderSum % 4;
		if (bondStat == 2)
			return true;
		else if (bondStat < furanView)
			return true;
		else
			return false;
		}

    // This method requires the valences of aromatic atoms to be NOT
    // AROMATICALLY FLIPPED!!! So if one imports a kekule form with
    // aromatic atoms then we cannot correctly say if the set of these
    // atoms (representing a ring system ) can make like a kekulized
    // part of an aromatic ring system.
    // This method is very sensitive to the valence of outgoing non ring
    // ditches. One have to be extremely careful!!!
    static int classifyRing(int[] ring, MoleculeGraph q, boolean[] isSSSRAtom) {
        int i, j, stat;
        MolAtom a;

        int previous_valence = 0, current_valence, eleno = 0;
        int bondOrderSum = 0, bondStat = 0;
        int furanView = 0;
        MolAtom nonRingAtom = null;

        for (i = 0; i < ring.length; i++) {
            current_valence = 0;
            a = q.getAtom(ring[i]);
            int charge=a.getCharge();
            eleno = a.getAtno();
            // only aromatic elements with a valid valence are allowed
            if (!(isAromaticElement(eleno) && hasValidAromaticValence(a)))
                return FAIL;
            int[] pibondinfo=getPiBondInfo(a,q,isSSSRAtom);
            // No double bond and no aromatic bond: the atom must supply electrons from the table
            // or its charge.
            if( pibondinfo[0]==0){
                // where is the double bond?
                // find out first if it is an AW atom.
                // if so then we have to care of the deprived
                // double bond !!
                if (a.getQueryAromaticity() == 1)
                    furanView++;
                eleno = a.getAtno();
                int nAtno = 1;
                    int[] possibleAtnos = null;
                if (eleno == 238)
                    return FAIL;
                if (eleno == 110) {
                    // we have an or-atom
                    possibleAtnos = a.getList();
                    nAtno = possibleAtnos.length;
                }

                for (j = 0; j < nAtno; j++) {
                    eleno = (possibleAtnos != null)
                        ? possibleAtnos[j]
                        : eleno;
                    // we check in this case all possible substitutions
                    if (eleno == 16){
                        if(a.getEdgeCount()>2)
                            return FAIL;
                    }
                    // Here atoms with negative charge also take the table value. isAromaticRing
                    // uses it only for neutral atoms.
                    if (charge<=0){
                        current_valence = valenceTable[eleno];
                    }
                    if (j != 0) {
                        if (current_valence != previous_valence)
                            return FAIL;
                    }
                    if (current_valence != 0) {
                        if (j == 0)
                            bondOrderSum += current_valence;
                    } else if (eleno == 6) {
                        // possible carbon
                        if (charge== -1) {
                            if (j == 0)
                                bondOrderSum += 2;
                            else
                                return FAIL;
                        } else if (charge !=1)
                            return FAIL;
                    } else
                        return FAIL;
                    previous_valence = current_valence;
                }
            }else{
                // Fails when more than one double bond leaves the SSSR atoms, or more than one
                // stays within them.
                if(pibondinfo[1]>1||pibondinfo[0]-pibondinfo[1]>1)return FAIL;
                bondOrderSum++;
                // a neutral atom with a double bond out of the SSSR rings:
                // N, O and S count one more electron, a non-carbon
                // partner one less
                if(pibondinfo[2]!=-1&&charge==0){
                    if(eleno==7||eleno==8||eleno==16)
                        bondOrderSum++;
                    if(q.getAtom(pibondinfo[2]).getAtno()!=6)
                        bondOrderSum--;
                }

            }

        }

        // Same 4n+2 test as in isAromaticRing. Here the atoms may be the whole pool of a fused
        // ring system, not just one ring.
        bondStat = bondOrderSum % 4;
        if (bondStat == 2)
            return AROMATIC;
        else if (bondStat < furanView)
            return AROMATIC;
        else
            return NOT_AROMATIC;
    }
	static int classifyBondPair(int atomidx, int[] ring, MoleculeGraph mg, int[][] bondIndex){
		int i=0,n,ringn=ring.length;
		// Checks the bonds [i-1] and [i+1] at atom i:
		// 0 if both are single, 1 if they alternate or are aromatic, 2 otherwise
		int atomi,atomi1,atomi2;

		atomi=ring[atomidx];
		// Cyclic neighbours of the atom. For atomidx 0 in a six-ring these are ring[5] and
		// ring[1].
		atomi1=ring[(atomidx+ringn-1)%ringn];
		atomi2=ring[(atomidx+1)%ringn];
		i=mg.getBond(bondIndex[atomi][atomi2]).getType();
		// Type 7 is treated as double and type 6 as single.
		if(i==7)i=2;
		else if(i==6)i=1;
		n=i;
		i=mg.getBond(bondIndex[atomi][atomi1]).getType();
		if(i==7)i=2;
		else if(i==6)i=1;
		// 0 means both bonds are single, 1 means alternating or aromatic, 2 means any other
		// pattern, which rejects the ring.
		if(i==1&&n==1)return 0;
		else if((n==2||n==4)&&(i==1||i==4))
			return 1;
		else if((i==2||i==4)&&(n==1||n==4))
			return 1;
		return 2;
		
	}
	
	static int[] getPiBondInfo(MolAtom a, MoleculeGraph q, boolean[] isSSSRAtom){
		int ee = a.getEdgeCount();
		// this is #of pi bonds to atoms which are not SSSR ring atoms
		int ringBonds=0;
		int piBondStat=0;
		// index of the last non SSSR atom connected by a pi bond
		int nonA=-1;
		for (int i = 0; i < ee; i++) {
			int n = a.getBond(i).getType();
			if (n == 2 || n == 7) {
				++piBondStat;
				if (isSSSRAtom != null) {
					int mgi=q.indexOf(a.getLigand(i));
					if(!isSSSRAtom[mgi]){
						nonA=mgi;
						ringBonds++;
					}
				}
			}
			// aromatic bond
			else if (n == 4) {
				// special case this
				return new int[]{1,0,-1};
			}
		}
		// Returns {double bonds, those leaving the SSSR atoms, index of the last such partner or
		// -1}.
		return new int[]{piBondStat,ringBonds,nonA};
	}
	
	static int countDoubleBonds(MolAtom a, MoleculeGraph mgraph){
		int ee = a.getEdgeCount();
		// this is #of double bonds of the atom
		int ringBonds=0;
		for (int i = 0; i < ee; i++) {
			int n = a.getBond(i).getType();
			if (n == 2 || n == 7) {
				++ringBonds;
			}
		}
		return ringBonds;
	}
	
	static boolean isFiveMemberedAromatic(int ring[], MoleculeGraph q, int[][] bondIndex) {
		int i,ringsize=ring.length;
		int ringAromi;
		// Accepts exactly one single bond plus four aromatic bonds. Any other type rejects.
		if(ringsize != 5)return false;
		ringAromi = 0;
		int atomi = 0, atomi1 = 0;
		MolBond b;
		for (i = 0; i < ringsize; i++) {
			atomi = ring[i];
			atomi1 = ring[(i + 1) % ringsize];
			b = q.getBond(bondIndex[atomi][atomi1]);
			if (b.getType() == 1) {
				ringAromi++;
			} else if (b.getType() != 4) {
				return false;
			}
		}
		return ringAromi == 1;
	}
	
	static boolean allBondsAromatic(int ring[],MoleculeGraph q,int[][] bondIndex){
		int i, ringsize = ring.length;
		int atomi, atomi1;
		MolBond b;
		for (i = 0; i < ringsize; i++) {
			atomi = ring[i];
			atomi1 = ring[(i + 1) % ringsize];
			b = q.getBond(bondIndex[atomi][atomi1]);
			if (b.getType() != 4) {
				return false;
			}
		}
		return true;
	}
			
				
	
	void setRingBondsAromatic(int ringi[]) {
		int i,bondi;
		MolBond b;
		int atomi, atomi1;
		for (i = 0; i < ringi.length; i++) {
			atomi = ringi[i];
			atomi1 = (i == ringi.length - 1) ? ringi[0] : ringi[i + 1];
			bondi = btab[atomi][atomi1];
			b = graph.getBond(bondi);
			// clears the order bits and bits 3-8, then sets the aromatic order
			b.setFlags((b.getFlags() & (~7) & (~0x1f8) | 4) );
		}
	}
	
	void clearAtomAromaticity(int ringi[]){
		for(int i=0;i<ringi.length;i++){
			graph.getAtom(ringi[i]).setQueryAromaticity(0);
			}
		}
	
			
	/**
	* Check if an atom can be in an aromatic ring.
	* @param a the MoleculeGraph atom
	*/
	public boolean aromAtom(MolAtom a) {
		if (a.hasValenceError())
			return false;
		if( a.isLinkNode() )
			return false;
		int eleno = a.getAtno();
		// Query aromaticity 2 excludes the atom.
		if( a.getQueryAromaticity() == 2 )
			return false;
		if(eleno == 110||eleno==238)
			return true;
		 else if(eleno == 6){
		    // A neutral carbon needs an aromatic bond or exactly one double bond. A charged carbon
		    // always passes.
		    if (a.getCharge() == 0){
				int ee = a.getEdgeCount();
				// this is #of pi bonds to othe ratoms
				int piBondStat=0;
				// aromatic bond
				for (int i = 0; i < ee; i++) {
					int n = ((MolBond) a.getEdge(i)).getType();
					if (n == 4)
						return true;
					if (n == 2|| n == 7) 
						++piBondStat;
				}
				return (piBondStat==1);				
			}
			else
				return true;
			}
		else if (isAromaticElement(eleno) && eleno!= 110) {
				// Other aromatic elements are accepted only with fewer than five neighbours.
				if( a.getEdgeCount() < 5 )
					return true;
				return false;
			}
		else if (eleno == 112 || eleno == 113)
				return true;
			return false;
		}

	static boolean isAromaticElement(int atno) {
		// Atomic numbers 5-8 and 14-16, plus As, Se, Te and the or-atom 110.
		return ((atno > 4 && atno < 9) ||
					(atno > 13 && atno < 17) ||
					atno == 33 ||// As
					atno == 34 ||// Se
		            atno == 52 ||//Te
					atno == 110
					);
		}

	// P and S atoms with a too high bond order sum cannot be aromatic.
	static boolean hasValidAromaticValence(MolAtom a) {
		if (a.hasValenceError())
			return false;
		if( a.isLinkNode() )
			return false;
		int atno = a.getAtno();
		if (atno == 15 ||// P
		atno == 16)// S
			return !( a.twicesumbonds(true,false)>=7 );
		else return true;
	}

	/** converts the molecule to aromatic */
	public static MoleculeGraph toAromatic(MoleculeGraph m){
		(new  Aromata(m)).aromatize();
		// Works on m itself and returns the same object.
		return m;
		}

	static void applyBondTypes(int[] bondTypes,MoleculeGraph g){
		int bi,bn=bondTypes.length;
		MolBond b=null;
		for(bi=0;bi<bn;bi++){
			g.getBond(bi).setFlags(bondTypes[bi],7);
		}			
	}
	
	static int countTrue(boolean[] bools,int len){
		int n=0;
		for(int i=0;i<len;i++){
			if(bools[i])++n;
			}
		return n;
	}
	
	static int[] trueIndices(boolean[] bools,int len){
		// For example, [F,T,T,F,T] gives [1,2,4].
		int n[]=new int[countTrue(bools,len)];
		int ni=0;
		for(int i=0;i<len;i++){
			if(bools[i])n[ni++]=i;
			}
		return n;
		}
	
	static boolean hasTwoMarked(boolean bools[],int[] ring){
		int n=0;
		for(int i=0;i<ring.length;i++){
			if( bools[ring[i]] ){
				n++;
				// Stops at two, since only "at least two shared atoms" matters.
				if( n==2 )break;
			}
			}
		return n==2;
	}

}
