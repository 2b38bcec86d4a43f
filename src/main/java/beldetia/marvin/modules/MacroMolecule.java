/*
 * Collects the chains, residues, atoms and hetero groups of a PDB-style structure record by
 * record, then exposes them as components that iterate atoms and bonds or copy themselves into a
 * Molecule. Reader callbacks such as addSeqresNamedResidue, addAtom, addHeteroBonds and addHelix
 * send each record either to a Polymer (Protein or NucleicAcid) found by chain id, or to a
 * HeteroComponent found by residue name, chain and residue number. The last choice is cached in
 * currentPolymer, currentHetero and currentComponent. Polymers keep coordinates in flat arrays
 * addressed through per-residue atom offsets and take their topology from PDBResidues templates.
 * Hetero components build their own Molecule and can infer bonds, bond orders and hydrogens from
 * geometry. Totals are summed lazily and cached, so read them only after loading ends.
 */
package beldetia.marvin.modules;

import beldetia.struc.CEdge;
import beldetia.struc.CNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Inner classes are non-static, so every Compound, Component, iterator and exception is tied to
 * the MacroMolecule that created it and reads its tables and component list directly.
 */
public class MacroMolecule {
  /**
   * Whitespace-separated groups of four tokens: two element symbols, a bond order from 1 to 4, and
   * a length in the same units as atom coordinates. The static block parses it into bondLengths.
   */
  private static final String bondLengthTable =
		  "C  C  1 1.54   " +
		  "C  C  2 1.34   " +
		  "C  C  3 1.20   " +
		  "C  C  4 1.40 " +
		  "C  N  1 1.47   " +
		  "C  N  2 1.29   " +
		  "C  N  3 1.16   " +
		  "C  N  4 1.34 " +
		  "C  O  1 1.43   " +
		  "C  O  2 1.21   " +
		  "C  O  3 1.13   " +
		  "C  O  4 1.29 " +
		  "C  S  1 1.82   " +
		  "C  S  2 1.60 " +
		  "N  N  1 1.45   " +
		  "N  N  2 1.25   " +
		  "N  N  3 1.10   " +
		  "N  N  4 1.35 " +
		  "N  O  1 1.40   " +
		  "N  O  2 1.21   " +
		  "N  O  4 1.24 " +
		  "N  S  1 1.59   " +
		  "P  O  1 1.63   " +
		  "P  O  2 1.50   " +
		  "P  S  2 1.86 " +
		  "O  O  1 1.48   " +
		  "O  O  2 1.21   " +
		  "O  S  2 1.43   " +
		  "S  S  1 2.05   " +
		  "S  S  2 1.49 ";
	/**
	 * Symbol and radius pairs parsed into covalentRadii. Elements not listed keep the default
	 * radius of 1.0.
	 */
	private static final String covalentRadiusTable = "B 1.19  C 1.09  N 1.01  P 1.44  O 0.96  S 1.34  F 0.92  Cl 1.27 Br 1.41  I 1.61 ";
	/**
	 * Rows of atomic numbers. getGroupIndex returns the 1-based row number, and hydrogenate acts
	 * only on rows 4, 5 and 6, which hold atomic numbers 6 and 14, 7 and 15, and 8 and 16.
	 */
	private static final int[][] atomicNumberGroups = {{1,3,11},{12,30},{5},{6,14},{7,15},{8,16},
																											{9,17,35,53}};
	/**
	 * Indexed by atomic number minus one for each atom and by bond order minus one, so atomic
	 * numbers 1 to 16 fit. A zero entry means no tabulated length for that pair and order.
	 */
	static float[][][] bondLengths = new float[16][16][4];
	/**
	 * Indexed by atomic number minus one, which covers atomic numbers 1 to 53.
	 */
	static float[] covalentRadii		= new float[53];
	static {
		// StringTokenizer splits on any whitespace, so the uneven spacing between table entries
		// does not matter.
		StringTokenizer st = new StringTokenizer(bondLengthTable);
		while (st.hasMoreTokens()) {
			String symbol1 = st.nextToken();
			String symbol2 = st.nextToken();
			// Converts the 1-based order in the table to the 0-based slot of the innermost array.
			int		 order0 = Integer.parseInt(st.nextToken()) -1;
			float	 length = Float.valueOf(st.nextToken()).floatValue();
			// Every symbol in the table must have an atomic number of at most 16, or the array
			// lookup below throws while the class is initialising.
			int		 sno1 = PeriodicSystem.getAtomicNumber(symbol1) -1;
			int		 sno2 = PeriodicSystem.getAtomicNumber(symbol2) -1;
			float[] lengths_1 = bondLengths[sno1][sno2];
			float[] lengths_2 = bondLengths[sno2][sno1];
			// Stores both orientations of the pair, so a lookup does not have to order its two
			// atoms.
			lengths_1[order0] = lengths_2[order0] = length;
		}

		// Fills the default first so that elements missing from the radius table still get 1.0.
		for (int i = 0; i < covalentRadii.length; i++) covalentRadii[i] = 1.0f;
		st = new StringTokenizer(covalentRadiusTable);
		while (st.hasMoreTokens()) {
			String symbol = st.nextToken();
			float radius = Float.valueOf(st.nextToken()).floatValue();
			int	sno = PeriodicSystem.getAtomicNumber(symbol);
			covalentRadii[sno-1] = radius;
		}
	}

	/* picks the bond order whose tabulated length is closest to dist, within 20% */
	private static int bondOrderLookup(int sno1, int sno2, double dist) {
		// A tabulated length qualifies when dist lies within 20% of it, and the closest qualifying
		// order wins. For C–C at 1.50: order 1 (1.54, off by 0.04) is within 0.308, order 2 (off
		// by 0.16) is within 0.268, order 3 (off by 0.30) is outside 0.24, and order 4 (off by
		// 0.10) is within 0.28. Order 1 is closest, so the result is 1.
		final double tolerance = 0.20;
		sno1--;
		sno2--;
		// Atomic numbers above 16 have no table row, so they report 0, meaning no bond.
		if (sno1 >= bondLengths.length || sno2 >= bondLengths.length) return 0;

		float[] lengths = bondLengths[sno1][sno2];
		// Stays -1 when nothing qualifies, so the returned order becomes 0.
		int order = -1;
		double mindiff = Double.MAX_VALUE;
		for (int i=0; i<lengths.length; i++) {
			// Zero entries are untabulated and are skipped. The negated comparison still accepts a
			// distance that lies exactly on the 20% boundary.
			if (lengths[i] != 0 && !(Math.abs(dist - lengths[i]) > lengths[i] *tolerance)) {
				double diff = Math.abs(lengths[i] - dist);
				if (diff < mindiff) {
					order = i;
					mindiff = diff;
				}
			}
		}
		return order + 1;
	}

	private static float getCovalentRadius(int sno) {
		// Atomic numbers past the end of the table get the same 1.0 default as unlisted elements.
		return (sno-1 >= covalentRadii.length) ? 1.0f : covalentRadii[sno-1];
	}

	/**
	 * Maps a Character chain id to an index into atomCounts and residueCounts. createPolymer needs
	 * an entry for every chain it creates.
	 */
	private Hashtable	chainIndexMap				= null;
	private int[]			atomCounts			= null;
	private int[]			residueCounts		= null;
	/**
	 * Maps a hetero residue name to an index into formulaAtomCounts. addAtom refuses to create a
	 * hetero component whose name is missing here.
	 */
	private Hashtable formulaIndexMap		= null;
	private int[]			formulaAtomCounts = null;
	/**
	 * One Compound per addCompound call, each tagged with the molId in force at that moment.
	 */
	private Vector		compounds				= new Vector();
	/**
	 * Components in creation order. Iteration, fillMolecule output and the indexes returned by
	 * findComponentIndexOf all follow this order.
	 */
	private Vector		components			= new Vector();
	/**
	 * The last accepted MOL_ID. It starts at 0, so setMolId accepts 1 first.
	 */
	private int				molId						= 0;
	private String		moleculeName		= null;
	/**
	 * Points to whichever of currentPolymer or currentHetero was selected last, or null.
	 * selectPolymer uses it for its fast path.
	 */
	private Component currentComponent	= null;
	private Polymer		currentPolymer	= null;
	private HeteroComponent currentHetero	= null;
	/**
	 * A value of 0 means "not computed yet", so a structure whose real total is zero is summed
	 * again on every call.
	 */
	private int				cachedAtomCount		= 0;
	private int				cachedBondCount		= 0;
	private int				cachedHydrogenCount = 0;

	public class BadMoleculeException extends Exception {
		public BadMoleculeException(String msg) {
			super(msg);
		}
	}

	public class Compound {
		private int molId;
		private String name;
		private char[] chainIds = null;

		public Compound(int molId, String name) {
			this.molId = molId;
			this.name  = name;
		}

		/**
		 * The array grows by exactly one slot per call, copying the old contents. Duplicate chain
		 * ids are stored again.
		 */
		public void addChain(char chainId) {
			if (chainIds == null) {
				chainIds = new char[1];
				chainIds[0] = chainId;
			} else {
				char[] newChains = chainIds;
				chainIds = new char[chainIds.length + 1];
				System.arraycopy(newChains, 0, chainIds, 0, newChains.length);
				chainIds[chainIds.length-1] = chainId;
				newChains = null;
			}
		}

		public boolean hasChain(char chain) {
			// Needs at least one earlier addChain call, because chainIds stays null until then.
			for (int i=0; i<chainIds.length; i++) if (chainIds[i] == chain) return true;
			return false;
		}

		public String getName() {
			return name;
		}

		void dump() {
			System.out.print("Compound:: molId: " + molId + " name: " + name);
			if (chainIds != null) {
				System.out.print(" chains: " + chainIds[0]);
				for (int i=1; i<chainIds.length; i++) System.out.print("," + chainIds[i]);
			}
			System.out.println();
		}
	}

	/**
	 * Base class for polymer chains and hetero groups. Its iterator and property factories return
	 * null, so fillMolecule on a plain Component adds nothing. Subclasses override them to supply
	 * real data.
	 */
	public class Component {
		protected String name = null;
		protected char chainId =' ';
		protected int atomCount = 0;
		protected int heavyAtomCount = 0;
		protected int recordAtomCount = 0;
		protected int skippedAtomCount = 0;
		protected int bondCount = 0;
		/**
		 * Maps a local atom slot to the atom serial number from its record. Slots that were never
		 * filled keep 0.
		 */
		int[] atomIndexMap = null;	/* serialNumbers */

		public Component(String name) {
			this.name = name;
			chainId = ' ' ;
		}
		public Component(String name, char chainId) {
			this.name = name;
			this.chainId = chainId;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public String getAtomName(int i) {
			return "";
		}

		public char getChainId() {
			return chainId;
		}

		public int getAtomCount() {
			return atomCount;
		}

		public int getRecordAtomCount() {
			return recordAtomCount;
		}

		public int getHeavyAtomCount() {
			return heavyAtomCount;
		}

		public boolean containsAtomSerial(int serialNumber) {
			// Linear scan over every slot. A serial of 0 matches any unfilled slot.
			for (int i=0; i<atomIndexMap.length; i++) if (atomIndexMap[i] == serialNumber) return true;
			return false;
		}

		public MoleculeIterators.AtomIteratorInterface atomIterator(boolean fa) {
			return null;
		}

		public MoleculeIterators.BondIteratorInterface bondIterator(boolean fa) {
			return null;
		}

		public MoleculeIterators.AtomPropertyInterface atomProperty() {
			return null;
		}

		public void fillMolecule(Molecule mol) {
			// The true argument asks for every atom that has coordinates. The array is sized to
			// the total slot count, so iterator indexes can be used directly as array positions.
			MoleculeIterators.AtomIteratorInterface atomIter = atomIterator(true);
			if (atomIter == null) return;
			MolAtom[] atoms = new MolAtom[atomIter.getTotalAtomCount()];
			atomIter.rewind();
			while (atomIter.hasNext()) {
				// Each atom is stored at its iterator index so that the bond indexes below can
				// find it again.
				mol.add(atoms[atomIter.getAtomIndex()] = new MolAtom(atomIter.getAtomicNumber(),
										atomIter.getX2(),atomIter.getY2(),atomIter.getZ2()));
				atomIter.next();
			}
			MoleculeIterators.BondIteratorInterface bondIter = bondIterator(true);
			bondIter.moveToFirst();
			while (bondIter.hasNext()) {
				int ai1 = bondIter.getAtomIndex(1);
				int ai2 = bondIter.getAtomIndex(2);
				// A bond is emitted only when both of its atoms were emitted above. Bonds touching
				// slots without coordinates therefore drop out.
				if (atoms[ai1] != null && atoms[ai2] != null)
					mol.add(new MolBond(atoms[ai1],atoms[ai2],bondIter.getBondType()));
				bondIter.next();
			}
		}

		void dump() {
			System.out.println("Component:: name: " + name);
		}
	}

	/**
	 * Stores one chain. Residues are appended in record order, and the global slot of an atom is
	 * atomOffsets[residue] plus its position in the PDBResidues template. Slots that no record
	 * fills keep x equal to positive infinity, which every reader treats as "no coordinates".
	 */
	public class Polymer extends Component {
		protected int seqresFlag				= 1;
		protected int modelSerialNumber = 0;
		/**
		 * firstSeqNum and lastSeqNum are set either by setSeqresRange or by the default in
		 * allocateSeqres.
		 */
		protected int firstSeqNum				= 0;
		protected int lastSeqNum				= -1;
		protected int[] seqresNumbers		= null;
		protected int[] residueCodes		= null;
		protected int[] residueSeqNums	= null;
		protected char[] insertionCodes = null;
		protected int[] atomOffsets		= null;													/* gives starting atom number for each residue */
		protected float[] xCoords			= null;
		protected float[] yCoords			= null;
		protected float[] zCoords			= null;

		/**
		 * Index of the last filled SEQRES slot. addSeqres pre-increments it, so -1 means the next
		 * number goes to slot 0.
		 */
		protected int seqresIndex				= -1;
		/**
		 * Index of the residue that addAtom started most recently. Its offset locates every
		 * following atom until the residue key changes.
		 */
		protected int residueIndex			=	-1;
		/**
		 * These three values form the key of the current residue. A change in any one of them
		 * starts a new residue.
		 */
		protected int lastResidueCode		= -1;
		protected int lastResidueSeq		= -1;
		protected char lastInsertionCode= ' ';

		private int altLocCount	= 0;

		public Polymer(char zChainId, int residueCount, int atomCount) {
			super("Chain " + zChainId);
			seqresNumbers		= null;
			residueCodes		= null;
			residueSeqNums	= null;
			insertionCodes = null;
			atomOffsets		= null;
			xCoords				= null;
			yCoords				= null;
			zCoords				= null;
			seqresIndex				= -1;
			residueIndex			=	-1;
			lastResidueCode		= -1;
			lastResidueSeq		= -1;
			lastInsertionCode = ' ';
			altLocCount				= 0;

			this.chainId = zChainId;
			residueCodes		= new int[residueCount];
			residueSeqNums	= new int[residueCount];
			atomOffsets			= new int[residueCount];
			insertionCodes	= new char[residueCount];
			xCoords					= new float[atomCount];
			yCoords					= new float[atomCount];
			zCoords					= new float[atomCount];
			// Only x is marked as missing. squaredDistance, the iterators and the bond walker all
			// test x alone.
			for (int i=0; i<atomCount; i++) xCoords[i] = Float.POSITIVE_INFINITY;
			residueIndex		= -1;
			seqresIndex			=  0;

			atomIndexMap = new int[atomCount];
		}

		/**
		 * When no range has been set (firstSeqNum still 0), this defaults to firstSeqNum 1 and
		 * lastSeqNum seqresCount-1, and rewinds seqresIndex. For example, 5 gives the range 1 to 4
		 * with the next write at slot 0.
		 */
		public void allocateSeqres(int seqresCount) {
			seqresNumbers = new int[seqresCount];
			if (firstSeqNum == 0) {	/* default seqres numbers from 1 to seqresCount */
				firstSeqNum = 1;
				lastSeqNum	= seqresCount-1;
				seqresIndex = -1;
			}
		}

		/**
		 * Also rewinds seqresIndex, so the following addSeqres calls fill from slot 0.
		 */
		public void setSeqresRange(int fromNum, int toNum) {
			firstSeqNum = fromNum;
			lastSeqNum	= toNum;
			seqresIndex = -1;
		}

		public void addSeqres(int seqresNumber) {
			// Requires an earlier allocateSeqres. Writing more numbers than were allocated throws
			// ArrayIndexOutOfBoundsException.
			seqresNumbers[++seqresIndex] = seqresNumber;
		}

		public void addAtom(int atomSerialNumber, int residueCode, int atomInResidue,
													int residueSeq, char insertionCode, float x, float y,
													float z) throws BadMoleculeException {
			if (atomInResidue == -1) return;	/* skip unknown atoms */
			// Relies on the records of one residue being contiguous. A residue that comes back
			// after another one has started is opened again as a new residue entry.
			if (lastResidueSeq != residueSeq
				|| lastInsertionCode != insertionCode
				|| lastResidueCode != residueCode) {
				residueIndex++;
				residueCodes[residueIndex]		= residueCode;
				lastResidueCode = residueCode;
				residueSeqNums[residueIndex]	= residueSeq;
				lastResidueSeq = residueSeq;
				insertionCodes[residueIndex] = insertionCode;
				lastInsertionCode = insertionCode;
				// Each offset is the previous offset plus the template size of the previous
				// residue. For templates of 12 and 8 atoms, the residues start at 0, 12 and 20, so
				// atom 3 of the second residue goes to slot 15.
				atomOffsets[residueIndex]		= ((residueIndex == 0) ? 0 : atomOffsets[residueIndex-1] +
																		 PDBResidues.getAtomCount(residueCodes[residueIndex-1]));
				// atomCount and heavyAtomCount add the full template sizes, not the number of
				// records seen. bondCount adds the template bonds plus one for the link to the
				// following residue.
				atomCount	+= PDBResidues.getAtomCount(residueCode);
				heavyAtomCount += PDBResidues.getHeavyAtomCount(residueCode);
				bondCount += PDBResidues.getMolecule(residueCode).getBondCount() +1;
			}
			//!!! how about model serial numbers for nmr structures !!!
			atomIndexMap[ atomOffsets[residueIndex] + atomInResidue]	= atomSerialNumber;
			// Writes the same slot as the serial above. A later record with the same residue key
			// and atom name overwrites these coordinates, while recordAtomCount still counts both
			// records.
			xCoords[			atomOffsets[residueIndex] + atomInResidue] = x;
			yCoords[			atomOffsets[residueIndex] + atomInResidue] = y;
			zCoords[			atomOffsets[residueIndex] + atomInResidue] = z;
			recordAtomCount++;
			// altLocCount grows only for the hydrogen atoms of the residue. countAtoms and
			// countBonds rely on this total.
			altLocCount += (!PDBResidues.isHydrogen(residueCode,atomInResidue) ? 0 : 1);
		}

		private int findNearestAtom(float x, float y, float z) {
			// Scans the first getHeavyAtomCount slots of the last residue and returns the template
			// position of the closest one (0-based within that residue), not a global slot. Slots
			// without coordinates measure as infinite. If every slot lacks coordinates, the result
			// is 0.
			int nAtoms = PDBResidues.getHeavyAtomCount(lastResidueCode);
			int atomIndex = atomOffsets[residueIndex];
			float minDist = squaredDistance(xCoords[atomIndex],yCoords[atomIndex],zCoords[atomIndex],x,y,z);
			int atomNumber = 0;
			for (int i=1; i<nAtoms; i++) {
				atomIndex++;
				float dist = squaredDistance(xCoords[atomIndex],yCoords[atomIndex],zCoords[atomIndex],x,y,z);
				if (dist < minDist) {
					minDist = dist;
					atomNumber = i;
				}
			}
			return atomNumber;
		}

		private float squaredDistance(float x0, float y0, float z0, float x1, float y1, float z1) {
			// Returns infinity for a missing first point so that it never wins a minimum. Squared
			// distances keep the same order as real distances without needing a square root.
			if (x0 == Float.POSITIVE_INFINITY) return Float.POSITIVE_INFINITY;
			return (x1-x0)*(x1-x0) + (y1-y0)*(y1-y0) + (z1-z0)*(z1-z0);
		}

	  public boolean matchesChain(char ch) {
			return chainId == ch;
		}

		public int getSeqresLength() {
			// Reports the allocated length, not how many numbers were added.
			return seqresNumbers == null ? 0 : seqresNumbers.length;
		}

		public int getResidueCount() {
			// Reports the allocated residue capacity, not the number of residues that addAtom
			// actually started.
			return residueCodes == null ? 0 : residueCodes.length;
		}

		public String getAtomName(int ai) {
			// Converts the global slot into its residue, and into its template position as slot
			// minus the residue offset.
			int residueIndex = lookupResidue(ai);

			if (residueIndex == -1) return null;
			return PDBResidues.describeAtom(ai - atomOffsets[residueIndex],
										residueSeqNums[residueIndex], insertionCodes[residueIndex],
										residueCodes[residueIndex]);
		}

		public float getX(int ai) {
			// Returns the raw slot value, which is positive infinity for an atom without
			// coordinates.
			return xCoords[ai];
		}

		public float getY(int ai) {
			return yCoords[ai];
		}

		public float getZ(int ai) {
			return zCoords[ai];
		}

		public MoleculeIterators.AtomIteratorInterface atomIterator(boolean fc) {
			return new AtomIterator(fc);
		}

		public MoleculeIterators.AtomIteratorInterface atomIterator(int fromSeq, int toSeq) {
			// The bounds are residue sequence numbers. They are turned into residue indexes by
			// AtomIterator.findResidueIndex.
			return new AtomIterator(fromSeq, toSeq);
		}

		public MoleculeIterators.BondIteratorInterface bondIterator(boolean fa) {
			return new BondIterator(fa);
		}

		public MoleculeIterators.AtomPropertyInterface atomProperty() {
			return new AtomProperty();
		}

		public HeteroComponent toHeteroComponent() {
			// Copies every atom that has coordinates into a new HeteroComponent, keyed by its
			// record serial and labelled with its template name. The element comes from the
			// template and the charge is 0. Because the declared count is recordAtomCount, the
			// result is typed as an ion when there was exactly one record and as a ligand
			// otherwise.
			HeteroComponent hc = new HeteroComponent(name, chainId, seqresNumbers == null ? 1 :
									seqresNumbers[0], insertionCodes == null ? ' ' : insertionCodes[0], recordAtomCount);
			// The cast holds because the boolean overload in Polymer builds a
			// Polymer.AtomIterator. The cast is needed to read currentResidue.
			AtomIterator iterator = (MacroMolecule.Polymer.AtomIterator)atomIterator(true);
			iterator.rewind();
			while (iterator.hasNext()) {
				int atomSerial = iterator.getIndex();
				hc.addAtom(atomIndexMap[atomSerial], iterator.getLabel(),
							residueSeqNums[iterator.currentResidue],
							insertionCodes[iterator.currentResidue],
							iterator.getX2(), iterator.getY2(), iterator.getZ2(),
							PeriodicSystem.getSymbol(iterator.getAtomicNumber()), 0);
				iterator.next();
			}
			// Assigns the field directly rather than calling setName. The copied Molecule
			// therefore keeps the chain name it got in the HeteroComponent constructor, while the
			// component reports comma-joined residue names such as "A,B".
			hc.name = PDBResidues.getResidueName(residueCodes[0]);
			for (int i=1; i<residueCodes.length; i++) hc.name += ("," + PDBResidues.getResidueName(residueCodes[i]));
			return hc;
		}

		/*
		**	returns the index of the residue which contains the given atom, or -1
		**	i.e.	atomOffsets[i] <= ai < atomOffsets[i+1]
    */
		private int lookupResidue(int ai) {
			// Binary search for the first index whose offset is not below ai. It keeps
			// atomOffsets[begin] < ai <= atomOffsets[end] and relies on atomOffsets being
			// non-decreasing over its whole length. With offsets {0,12,20} and ai 15, the search
			// stops at 2, and the check below returns 1.
			int begin = -1, end = atomOffsets.length;
			int i = end;
			while (begin +1 != end) {
				i = (begin + end) / 2;
				if (atomOffsets[i] < ai) begin = i;
				else end = i;
			}
			// This is reached only when the loop never ran, that is, when there are no residues.
			// It is the only way to get -1.
			if (i >= atomOffsets.length) return -1;
			if (atomOffsets[i] == ai) return i;
			if (i > 0 && atomOffsets[i-1] < ai && ai < atomOffsets[i]) return i-1;
			else if (i + 1 < atomOffsets.length && (atomOffsets[i] < ai) && (ai < atomOffsets[i+1])) return i;
			// Covers ai equal to a later offset and ai beyond the last offset. With offsets
			// {0,12,20}, ai 12 returns 1 and ai 25 returns 2.
			return i + 1 == atomOffsets.length ? i : i + 1;
		}

		void dump() {
			System.out.print("Polymer:: chainId: " + this.chainId + " modelSerialNumber: " + modelSerialNumber
																							+ " atomCount: " + atomCount + " sequence: ");
			for (int i=0; seqresNumbers != null && i<seqresNumbers.length; i++) {
				System.out.print(PDBResidues.getResidueName(seqresNumbers[i]) + " ");
			}
			System.out.println();
			for (int i=0; i<residueSeqNums.length; i++) {
				System.out.println(PDBResidues.getResidueName(residueCodes[i]) + ", " + residueSeqNums[i] + ", " + atomOffsets[i]);
			}
			for (int i=0; i<xCoords.length; i++) System.out.println(xCoords[i]);
			super.dump();
			System.out.println();
		}

		/**
		 * Property accessors keyed by global slot. Each call first finds the slot's residue. Going
		 * by the code, the int-array accessor returns the residue code, the checked-float accessor
		 * returns the template charge, and the last three float accessors return x, y and z.
		 */
		public class AtomProperty implements MoleculeIterators.AtomPropertyInterface {
			private int residueIndex = 0;
			private int residueCode = 0;
			private int atomOffset  = 0;
			private final Polymer owner;

			public AtomProperty() {
				owner = Polymer.this;
			}

			private void select(int ai) {
				// When lookupResidue returns -1, the residue code and offset from the previous
				// call remain in effect.
				residueIndex =  owner.lookupResidue(ai);
				if (residueIndex != -1) {
			    residueCode	 = owner.residueCodes[residueIndex];
			    atomOffset  = ai - owner.atomOffsets[residueIndex];
				}
			}

		  /**
		   * Has no effect, because the data source is always the enclosing Polymer.
		   */
		  public void setSource(Object source) {
			}

			public int getIntProperty(int ai) {
				select(ai);
				return PDBResidues.getAtomicNumber(residueCode, atomOffset);
			}

			public String getStringProperty(int ai) {
				select(ai);
				// Indexes with residueIndex directly, so it needs at least one residue. A -1 from
				// lookupResidue would throw here.
				return PDBResidues.describeAtom(atomOffset, owner.residueSeqNums[residueIndex], owner.insertionCodes[residueIndex], residueCode);
			}

			public float getFloatProperty(int ai) {
				select(ai);
				return 0;
			}

			public float getCheckedFloatProperty(int ai) throws java.lang.Exception {
				select(ai);
				return PDBResidues.getCharge(residueCode, atomOffset);
			}

			public int getIntArrayProperty(int ai) {
				select(ai);
				return residueCode;
			}

			public float getFloatArrayProperty(int ai) {
				select(ai);
				return owner.xCoords[ai];
			}

			public float getFloatSequence(int ai) {
				select(ai);
				return owner.yCoords[ai];
			}

			public float getFloatRange(int ai) {
				select(ai);
				return owner.zCoords[ai];
			}
		}

	  /**
	   * Walks bonds in two phases. While atEnd is false, it goes through the template bonds of
	   * each residue in order. Once atEnd is true, it goes through the links between consecutive
	   * residues, with atom 1 in residueIndex and atom 2 in residueIndex+1.
	   */
	  public class BondIterator implements MoleculeIterators.BondIteratorInterface {
			protected MoleculeIterators.MoleculeBondIterator moleculeBonds = null;
			protected boolean atEnd			= false;
			protected int startIndex		= -1;
			protected int endIndex			= -1;
			protected int residueIndex	= 0;
			private   boolean includeHydrogens = false;

			public BondIterator() {
				includeHydrogens = false;
				moleculeBonds = new MoleculeIterators().bondIterator();
				startIndex = 0;
				// The end is taken from the residue array capacity.
				endIndex	 = residueCodes.length-1;
				reset();
			}

			public BondIterator(boolean hyd) {
				includeHydrogens = hyd;
				moleculeBonds = new MoleculeIterators().bondIterator();
				startIndex = 0;
				endIndex	 = residueCodes.length-1;
				reset();
			}

			public void moveToFirst() {
				// Returns to the first residue and its first template bond. fillMolecule calls
				// this before reading.
				reset();
				moleculeBonds.moveToFirst();
				atEnd = false;
			}

			public boolean hasNext() {
				// During the template phase this is always true. During the link phase it stays
				// true while another residue pair exists.
				return !atEnd || residueIndex + 1 <= endIndex;
			}

			public void next() {
				if (atEnd) {		/* go to the next residue connection */
					/* skip connections where */
					/* 1) seqnums do not differ by one */
					/* 2) an x coordinate is missing */
					/* 3) the atoms are too far apart */
					residueIndex++;
					while (residueIndex+1 <= endIndex) {
						// A link qualifies when the sequence numbers do not jump forward by more
						// than one, both link atoms have coordinates, and no axis differs by more
						// than 2.0. Numbers 10 and 11 pass, while 10 and 12 are skipped as a gap.
						if (residueSeqNums[residueIndex] + 1 >= residueSeqNums[residueIndex+1]
								&& getX3(1) != Float.POSITIVE_INFINITY && getX3(2) != Float.POSITIVE_INFINITY
								&& isLongBond() == false) break;
						else residueIndex++;
					}
				} else {	/* next bond within the same residue */
					if (moleculeBonds.hasNext()) {
						// Advances past the current template bond, then skips any bond whose atoms
						// lack coordinates. If the template runs out, control falls through to the
						// next residue.
						moleculeBonds.next();
						while (moleculeBonds.hasNext()) {
							if (getX3(1) != Float.POSITIVE_INFINITY && getX3(2) != Float.POSITIVE_INFINITY) return;
							else moleculeBonds.next();
						}
					}
					if (++residueIndex <= endIndex) {
						// The hydrogen flag is passed on, so templates with and without hydrogens
						// give different bond lists.
						moleculeBonds.reset(PDBResidues.getMolecule(residueCodes[residueIndex]), includeHydrogens);
						moleculeBonds.moveToFirst();
					}	else {
						/* after the last residue : go to the first residue connection */
						/* skip connections where seqnums do not differ by one */
						/* or an x coordinate is missing */
						atEnd			= true;
						// Switches to the link phase and searches from the first residue for the
						// first pair that qualifies.
						residueIndex	= 0;
						while (residueIndex+1 <= endIndex) {
							if (residueSeqNums[residueIndex] + 1 >= residueSeqNums[residueIndex+1]
									&& getX3(1) != Float.POSITIVE_INFINITY && getX3(2) != Float.POSITIVE_INFINITY) break;
							else residueIndex++;
						}
					}
				}
			}

			private void reset() {
				residueIndex = startIndex;
				atEnd = false;
				moleculeBonds.reset(PDBResidues.getMolecule(residueCodes[residueIndex]), includeHydrogens);
			}

			public int getBondType() {
				// Every inter-residue link is reported as bond type 1.
				return atEnd ? 1 : moleculeBonds.getBondType();
			}

			public int getAtomCharge(int i) {
				// Returns a residue code. In the link phase it is the residue holding atom i;
				// otherwise it is the current residue for either atom.
				return atEnd ? residueCodes[residueIndex + i -1] : residueCodes[residueIndex];
			}

			public int getAtomMass(int i) {
				return 0;
			}

			public int countBonds() {
				// Without hydrogens, the total is bondCount reduced by atomCount minus
				// altLocCount. All three are running totals kept by Polymer.addAtom.
				return includeHydrogens ? bondCount : bondCount - (atomCount - altLocCount);
			}

			public int getAtomIndex(int lr) {
				// lr is 1 or 2, and 0 yields -1. In the link phase, atom lr sits in residue
				// residueIndex+lr-1 at that residue's template link position. Otherwise it is the
				// template bond atom offset by the current residue's start.
				if (lr == 0) return -1;
				return atEnd ? atomOffsets[residueIndex + lr-1] + PDBResidues.getLinkAtomIndex(residueCodes[residueIndex + lr-1], lr) :
					atomOffsets[residueIndex] + moleculeBonds.getAtomIndex(lr);
			}

			public int getAtomicNumber(int lr) {
				return atEnd ? PDBResidues.getLinkAtomicNumber(residueCodes[residueIndex + lr-1], lr) :
							moleculeBonds.getAtomicNumber(lr);
			}

			public float getX3(int atomIndex) {
				return  getValue(xCoords, atomIndex);
			}

			public float getY3(int atomIndex) {
				return getValue(yCoords, atomIndex);
			}

			public float getZ3(int atomIndex) {
				return getValue(zCoords, atomIndex);
			}
			private float getValue(float[] values, int atomIndex) {
				// Index 0 is resolved differently from 1 and 2: in the link phase it uses the
				// residue's link count as the position, and otherwise it uses the bond walker's
				// current atom.
				if (atomIndex==0) {
					return atEnd ? values[atomOffsets[residueIndex]+PDBResidues.getLinkCount(residueCodes[residueIndex])] : values[atomOffsets[residueIndex]+moleculeBonds.findCurrentAtom()];
				} else {
					return atEnd ? values[atomOffsets[residueIndex + atomIndex-1] +
						PDBResidues.getLinkAtomIndex(residueCodes[residueIndex + atomIndex-1], atomIndex)] :
						values[atomOffsets[residueIndex] + moleculeBonds.getAtomIndex(atomIndex)];
				}
			}

			private boolean isLongBond() {
				// Tests each axis on its own instead of the true distance. Differences of 1.5 on
				// all three axes (a distance of about 2.6) therefore do not count as long.
				if (Math.abs(getX3(1) - getX3(2)) > 2.0f) return true;
				if (Math.abs(getY3(1) - getY3(2)) > 2.0f) return true;
				if (Math.abs(getZ3(1) - getZ3(2)) > 2.0f) return true;
				return false;
			}
		}

		/**
		 * Walks global slots from fromResidue through toResidue, skipping slots without
		 * coordinates and any slot that isAtomIncluded rejects. nextAtom and nextResidue act as a
		 * look-ahead, and next() copies them into the current fields. Call rewind() before the
		 * first read.
		 */
		public class AtomIterator implements MoleculeIterators.AtomIteratorInterface {
			protected int currentAtom	 = -1;
			protected int nextAtom		 = -1;
			protected int currentResidue =	-1;
			protected int nextResidue		 =	-1;
			protected boolean hasNext		 = false;
			protected boolean finished	 = false;
			protected boolean includeAltLocs = false;
			protected int fromResidue = -1;
			protected int toResidue = -1;
			private	  final Polymer owner;

			public AtomIterator() {
				// Leaves includeAltLocs false.
				owner = Polymer.this;
				fromResidue		 = 0;
				toResidue			 = residueCodes.length-1;
				currentResidue = 0;
			}

			public AtomIterator(boolean allAtoms) {
				owner = Polymer.this;
				includeAltLocs = allAtoms;
				fromResidue		 = 0;
				toResidue			 = residueCodes.length-1;
				currentResidue = 0;
			}

			/**
			 * Sequence numbers that no residue carries map to residue 0, as findResidueIndex does.
			 */
			public AtomIterator(int fromSeq, int toSeq) {
				owner = Polymer.this;
				fromResidue		= findResidueIndex(fromSeq);
				toResidue			= findResidueIndex(toSeq);
				currentResidue = fromResidue;
				// Pre-positions one slot before the first slot of the range. rewind() sets the
				// same starting point again.
				if (currentResidue < residueCodes.length) nextAtom = atomOffsets[currentResidue] -1;
			}

			private int findResidueIndex(int residueName) {
				// Returns the first residue with this sequence number. Insertion codes are
				// ignored, and 0 is returned when there is no match.
				for (int i=0; i<owner.residueCodes.length; i++) {
					if (owner.residueSeqNums[i] == residueName) return i;
				}
				return 0;
			}

			public void setAllAtoms(boolean flag) {
				includeAltLocs = flag;
			}

			public void rewind() {
				/* restore original state */
				currentResidue = nextResidue = fromResidue;
				// Starts one slot before the first slot of fromResidue, so that the scan below
				// tests that first slot itself.
				currentAtom		 = nextAtom = atomOffsets[currentResidue] - 1;
				finished			 = false;
				hasNext = scanNext();
				/* position on the first included atom */
				currentAtom		 = nextAtom;
				currentResidue = nextResidue;
			}

			public boolean atEnd() {
				// The non-short-circuit | evaluates both sides. The result is true when the slot
				// index has reached the capacity or when the last scan found nothing.
				return (currentAtom == xCoords.length) | !hasNext;
			}

			public boolean hasNext() {
				return !atEnd();
			}

			public int getIndex() {
				return currentAtom;
			}

			public int getAtomIndex() {
				return currentAtom;
			}

			public int countAtoms() {
				// With all atoms it returns recordAtomCount; otherwise it returns the altLocCount
				// kept by Polymer.addAtom.
				return includeAltLocs ? owner.recordAtomCount : owner.altLocCount;
			}

			public int getTotalAtomCount() {
				// Returns the slot capacity, not the number of included atoms. fillMolecule sizes
				// its lookup array with it.
				return xCoords.length;
			}

			public int next() {
				hasNext = scanNext();
				currentAtom		 = nextAtom;
				currentResidue = nextResidue;
				return currentAtom;
			}

			private boolean scanNext() {
				// Each following slot is tested before advance moves onto it, so on success
				// nextAtom is the included slot. Starting from 4, with slot 5 missing and slot 6
				// included, the result is 6.
				nextAtom = currentAtom;
				boolean hasNext = false;
				while ((nextAtom+1 != xCoords.length) && !hasNext) {
					hasNext = isAtomIncluded(nextAtom+1);
					advance();
				}
				return hasNext;
			}

			private boolean isAtomIncluded(int atomIndex) {
				boolean heavyAtom;
				/* skip over atoms without coordinates */
				if (owner.xCoords[atomIndex] == Float.POSITIVE_INFINITY) return false;
				// advance has not run yet, so nextResidue still belongs to the previous slot. The
				// slot's residue is therefore either that one or the next, chosen by the next
				// residue's offset.
				int residue = (nextResidue +1 < owner.atomOffsets.length) ?
					(owner.atomOffsets[nextResidue + 1] <= atomIndex) ? nextResidue +1 : nextResidue : nextResidue;
				if (residue > toResidue) return false;
				// The template position is the slot minus the residue offset.
				heavyAtom = !PDBResidues.isHydrogen(owner.residueCodes[residue],
																						atomIndex-owner.atomOffsets[residue]);
				// With includeAltLocs every slot that has coordinates is included; otherwise only
				// hydrogen slots.
				return includeAltLocs ? true : !heavyAtom;
			}

			private void advance() {
				// Steps into the next residue as soon as the slot reaches that residue's offset.
				nextAtom++;
				if ((nextResidue + 1 < owner.atomOffsets.length) && (owner.atomOffsets[nextResidue + 1] <= nextAtom)) {
					nextResidue++;
				}
			}

			public int getResidueSeq() {
				return owner.residueSeqNums[currentResidue];
			}

			public int getResidueCode() {
				return owner.residueCodes[currentResidue];
			}

			public String getLabel() {
				return PDBResidues.describeAtom(currentAtom-owner.atomOffsets[currentResidue],
												owner.residueSeqNums[currentResidue], owner.insertionCodes[currentResidue],
												owner.residueCodes[currentResidue]);
			}

			public int getAtomCharge() {
				return 0;
			}

			public char getInsertionCode() {
				return owner.insertionCodes[currentResidue];
			}

			public int getAtomicNumber() {
				return PDBResidues.getAtomicNumber(owner.residueCodes[currentResidue],
													currentAtom-owner.atomOffsets[currentResidue]);
			}

			public float getOccupancy() {
				// Both branches return a template charge. When the atom has explicit hydrogens
				// with coordinates, the plain charge is used; otherwise the value accounts for
				// implicit hydrogens.
				return hasAltPositions() ? PDBResidues.getCharge(owner.residueCodes[currentResidue],
												currentAtom-owner.atomOffsets[currentResidue]) :
															PDBResidues.getChargeWithHydrogens(owner.residueCodes[currentResidue],
												currentAtom-owner.atomOffsets[currentResidue]);
			}

			private boolean hasAltPositions() {
				// Returns true only when all atoms are included and at least one template hydrogen
				// of the current atom has coordinates.
				if (!includeAltLocs) return false;
				int residueCode = owner.residueCodes[currentResidue];
				int atomIndex = currentAtom - owner.atomOffsets[currentResidue];
				int nHydrogens = PDBResidues.getExplicitHydrogenCount(residueCode,atomIndex);
				for (int i=0; i<nHydrogens; i++) {
					int hydrogenIndex = PDBResidues.getHydrogenIndex(residueCode,atomIndex,i);
					float x2 = owner.xCoords[owner.atomOffsets[currentResidue] + hydrogenIndex];
					if (x2 != Float.POSITIVE_INFINITY) return true;
				}
				return false;
			}

			public void fillCoordinates(float[] pos) {
				// pos must have at least three elements.
				pos[0]	=	owner.xCoords[currentAtom];
				pos[1]	=	owner.yCoords[currentAtom];
				pos[2]	=	owner.zCoords[currentAtom];
			}

			public float getX2() { return owner.xCoords[currentAtom]; }
			public float getY2() { return owner.yCoords[currentAtom]; }
			public float getZ2() { return owner.zCoords[currentAtom]; }

			protected void dump() {
				System.out.println("--> Polymer.AtomIterator.dump");
				System.out.println("    currentAtom = " + currentAtom);
				System.out.println("    nextAtom = " + nextAtom);
				System.out.println("    currentResidue = " + currentResidue);
				System.out.println("    nextResidue = " + nextResidue);
				System.out.println("    fromResidue = " + fromResidue);
				System.out.println("    toResidue = " + toResidue);
				System.out.println("<-- Polymer.AtomIterator.dump");
			}
		}
	}

	/**
	 * Adds helix, sheet and turn lists. Each call to the add methods appends one entry without
	 * checking for overlap.
	 */
	public class Protein extends Polymer {
		protected Vector helices = null;
		protected Vector sheets = null;
		protected Vector turns = null;

		public Protein(char zChainId, int residueCount, int atomCount) {
			super(zChainId, residueCount, atomCount);

			helices = new Vector();
			sheets = new Vector();
			turns = new Vector();
		}

		public void addHelix(int serNum, String helixId, char chainId, int initSeqNum,
												 char initICode, int endSeqNum, char endICode, int helixClass_, int length)
		{
			// Class codes 1 to 10 map to flag pairs. Any other code keeps this default, which is
			// the same as code 1.
			int helixClass = Protein.Helix.HELIX_FLAG_1 | Protein.Helix.HELIX_FLAG_16;
			switch (helixClass_) {
				case 1: helixClass = Helix.HELIX_FLAG_1 | Helix.HELIX_FLAG_16;	break;
				case 2: helixClass = Helix.HELIX_FLAG_1 | Helix.HELIX_FLAG_32;	break;
				case 3: helixClass = Helix.HELIX_FLAG_1 | Helix.HELIX_FLAG_64;	break;
				case 4: helixClass = Helix.HELIX_FLAG_1 | Helix.HELIX_FLAG_128;	break;
				case 5: helixClass = Helix.HELIX_FLAG_1 | Helix.HELIX_FLAG_256;	break;
				case 6: helixClass = Helix.HELIX_FLAG_2 | Helix.HELIX_FLAG_16;	break;
				case 7: helixClass = Helix.HELIX_FLAG_2 | Helix.HELIX_FLAG_32;	break;
				case 8: helixClass = Helix.HELIX_FLAG_2 | Helix.HELIX_FLAG_128;	break;
				case 9: helixClass = Helix.HELIX_FLAG_512;	break;
				case 10: helixClass = Helix.HELIX_FLAG_1024;break;
			}
			Helix helix = new Helix(serNum, helixId, chainId, initSeqNum, initICode, endSeqNum, endICode, helixClass, length);
			helices.addElement(helix);
		}

		public void addSheet(int serNum, String sheetId, char chainId, int initSeqNum,
												 char initICode, int endSeqNum, char endICode, int sense_, int numStrands)
		{
			// Sense -1, 0 and 1 map to flags 4, 1 and 2. Any other value leaves 0.
			int sense = 0;
			switch (sense_) {
				case -1: sense = Sheet.SHEET_FLAG_4;	break;
				case  0: sense = Sheet.SHEET_FLAG_1;	break;
				case  1: sense = Sheet.SHEET_FLAG_2;	break;
			}
			Sheet sheet = new Sheet(serNum, sheetId, chainId, initSeqNum, initICode, endSeqNum, endICode, sense, numStrands);
			sheets.addElement(sheet);
		}

		public void addTurn(int serNum, String turnId, char chainId, int initSeqNum,
												char initICode, int endSeqNum, char endICode)
		{
			Turn turn = new Turn(serNum, turnId, chainId, initSeqNum, initICode, endSeqNum, endICode);
			turns.addElement(turn);
		}


		public AtomIterator atomIterator() {
			// Builds the protein iterator with all-atom inclusion off.
			return new AtomIterator();
		}

		public MoleculeIterators.AtomIteratorInterface cAlphaIterator() {
			// The no-argument form covers every residue of the chain.
			return new CAlphaAtomIterator();
		}

		public BondIterator bondIterator() {
			// Builds the protein bond iterator without hydrogens. The boolean overload inherited
			// from Polymer builds a plain Polymer.BondIterator, which lacks the secondary
			// structure lookup.
			return new BondIterator();
		}

		public HelixIterator helixIterator() {
			return new HelixIterator();
		}

		public SheetIterator sheetIterator() {
			return new SheetIterator();
		}

		public TurnIterator turnIterator() {
			return new TurnIterator();
		}

	  void dump() {
			System.out.print("Protein:: ");
			super.dump();
			for (HelixIterator helixIt = helixIterator(); helixIt.hasNext();) helixIt.next().dump();
			for (SheetIterator sheetIt = sheetIterator(); sheetIt.hasNext();) sheetIt.next().dump();
			for (TurnIterator	 turnIt	 = turnIterator();	turnIt.hasNext();) turnIt.next().dump();
		}

		/**
		 * A range of sequence numbers. contains tests both ends inclusively and ignores insertion
		 * codes and chain id.
		 */
		public class SecondaryStructure {
			protected String structureId;
			protected char chainId;
			protected int initSeqNum;
			protected char initICode;
			protected int endSeqNum;
			protected char endICode;

			private final Protein owner;

			public SecondaryStructure() {
				owner = Protein.this;
			}

			public SecondaryStructure(String structureId, char chainId, int initSeqNum,
											 char initICode, int endSeqNum, char endICode)
			{
				owner = Protein.this;
				this.structureId = structureId;
				this.chainId = chainId;
				this.initSeqNum = initSeqNum;
				this.initICode = initICode;
				this.endSeqNum = endSeqNum;
				this.endICode = endICode;
			}

			public CAlphaAtomIterator createCAlphaIterator() {
				// Uses owner.new because CAlphaAtomIterator is an inner class of Protein.
				return owner.new CAlphaAtomIterator(initSeqNum, initICode, endSeqNum, endICode);
			}

			public boolean contains(int seqNum) {
				return (initSeqNum <= seqNum) && (seqNum <= endSeqNum);
			}
		}
		public class HelixIterator {
			private int index;

			private final Protein owner;
			public HelixIterator() { owner = Protein.this; index = 0; }
			/**
			 * Reads the live vector, so helices added after the iterator was created are still
			 * visited.
			 */
			public boolean hasNext() { return (index < owner.helices.size()); }
			public Helix next() { return (Helix) owner.helices.elementAt(index++); }
		}
		public class Helix extends SecondaryStructure {
			/**
			 * Bit values that addHelix combines into helixClass.
			 */
			public static final int HELIX_FLAG_1 = 0x01;
			public static final int HELIX_FLAG_2 = 0x02;
			public static final int HELIX_FLAG_16 = 0x10;
			public static final int HELIX_FLAG_32 = 0x20;
			public static final int HELIX_FLAG_64 = 0x40;
			public static final int HELIX_FLAG_128 = 0x80;
			public static final int HELIX_FLAG_256 = 0x100;
			public static final int HELIX_FLAG_512 = 0x200;
			public static final int HELIX_FLAG_1024 = 0x400;

			private int serialNumber;
			private int helixClass;
			private int length;

			public Helix() {
			}

			public Helix(int serNum, String helixId, char chainId, int initSeqNum,
											 char initICode, int endSeqNum, char endICode, int helixClass, int length)
			{
				super(helixId, chainId, initSeqNum, initICode, endSeqNum, endICode);
				serialNumber = serNum;
				this.helixClass = helixClass;
				this.length = length;
			}

			void dump() {
				System.out.println("HELIX serNum=" + serialNumber
													 + " helixId=" + structureId
													 + " chainId=" + chainId
													 + " initSeqNum=" + initSeqNum
													 + " initICode=" + initICode
													 + " endSeqNum=" + endSeqNum
													 + " endICode=" + endICode
													 + " helixClass=" + helixClass
													 + " length=" + length);
			}
		}
		public class SheetIterator {
			private int index;

			private final Protein owner;
			public SheetIterator() { owner = Protein.this; index = 0; }
			/**
			 * Reads the live sheets vector, so entries added later are still visited.
			 */
			public boolean hasNext() { return (index < owner.sheets.size()); }
			public Sheet next() { return (Sheet) owner.sheets.elementAt(index++); }
		}
		public class Sheet extends SecondaryStructure {
			public static final int SHEET_FLAG_1	 = 0x01;
			public static final int SHEET_FLAG_2	 = 0x02;
			public static final int SHEET_FLAG_4	 = 0x04;

			private int serialNumber;
			private int sense;
			private int numStrands;

			public Sheet() {
			}

			public Sheet(int serNum, String strandId, char chainId, int initSeqNum,
											 char initICode, int endSeqNum, char endICode, int sense, int numStrands)
			{
				super(strandId, chainId, initSeqNum, initICode, endSeqNum, endICode);
				serialNumber = serNum;
				this.sense = sense;
				this.numStrands = numStrands;
			}

			void dump() {
				System.out.println("SHEET serNum=" + serialNumber
													 + " sheetId=" + structureId
													 + " chainId=" + chainId
													 + " initSeqNum=" + initSeqNum
													 + " initICode=" + initICode
													 + " endSeqNum=" + endSeqNum
													 + " endICode=" + endICode
													 + " sense=" + sense
													 + " numStrands=" + numStrands);
			}
		}
		public class TurnIterator {
			private int index;

			private final Protein owner;
			public TurnIterator() { owner = Protein.this; index = 0; }
			/**
			 * Reads the live turns vector, so entries added later are still visited.
			 */
			public boolean hasNext() { return (index < owner.turns.size()); }
			public Turn next() { return (Turn) owner.turns.elementAt(index++); }
		}
		public class Turn extends SecondaryStructure {
			private int serialNumber;

			public Turn() { }

			public Turn(int serNum, String turnId, char chainId, int initSeqNum,
											 char initICode, int endSeqNum, char endICode)
			{
				super(turnId, chainId, initSeqNum, initICode, endSeqNum, endICode);
				serialNumber = serNum;
			}
			void dump() {
				System.out.println("TURN serNum=" + serialNumber
													 + " sheetId=" + structureId
													 + " chainId=" + chainId
													 + " initSeqNum=" + initSeqNum
													 + " initICode=" + initICode
													 + " endSeqNum=" + endSeqNum
													 + " endICode=" + endICode);
			}
		}

		/**
		 * Yields one slot per residue, at offset plus one, from fromResidue through toResidue. The
		 * insertion codes are only kept for dump. Call rewind() first, because the range
		 * constructor leaves currentAtom at -1.
		 */
		public class CAlphaAtomIterator extends Polymer.AtomIterator {
			protected char fromICode = ' ';
			protected char toICode = ' ';
			private final Protein owner;
			public CAlphaAtomIterator() { owner = Protein.this;	}

			public CAlphaAtomIterator(int fromSeq, char fromICode, int toSeq, char toICode) {
				super(fromSeq, toSeq);
				owner = Protein.this;
				this.fromICode = fromICode;
				this.toICode = toICode;
			}

			public int countAtoms() {
				// Counts the residues in the range, so fromResidue 3 and toResidue 7 give 5.
				return toResidue - fromResidue + 1;
			}

			public void rewind() {
				currentResidue = fromResidue;
				currentAtom		 = owner.atomOffsets[currentResidue] + 1;
				finished			 = false;
			}
			public boolean hasNext() {
				return !finished;
			}
			public int getIndex() {
				return currentAtom;
			}
			public int next() {
				// Marks the iterator finished once the last residue has already been returned. For
				// residues 2 to 4, rewind gives 2, then next gives 3 and 4, and the third next
				// ends it.
				if (finished || currentResidue == toResidue) {
					finished = true;
					return -1;
				}
				currentAtom = owner.atomOffsets[++currentResidue] + 1;
				return currentAtom;
			}
			protected void dump() {
				System.out.println("--> Protein::CAlphaAtomIterator.dump");
				super.dump();
				System.out.println("    fromICode = " + fromICode);
				System.out.println("    toIcode = " + toICode);
				System.out.println("<-- Protein::CAlphaAtomIterator.dump");
			}
		}

		public class BondIterator extends Polymer.BondIterator {
			private final Protein owner;

			public BondIterator() { super(); owner = Protein.this; }
			public BondIterator(boolean hyd) { super(hyd); owner = Protein.this; }

			/* secondary structure type of the residue the given bond atom belongs to */
			public int getAtomMass(int i) {
				// Returns the secondary structure type of the residue that holds bond atom i.
				// Sheets are checked before turns and turns before helices, so a residue listed in
				// several structures reports the first match.
				if (inStructure(owner.sheets, i)) return AtomIterator.SHEET_TYPE;
				if (inStructure(owner.turns, i)) return AtomIterator.TURN_TYPE;
				if (inStructure(owner.helices, i)) return AtomIterator.HELIX_TYPE;
				return 0;
			}

			private boolean inStructure(Vector structures, int atom) {
				for (int i=0; i<structures.size(); i++) {
					SecondaryStructure s = (SecondaryStructure) structures.elementAt(i);
					// In the link phase, atom i lies in residue residueIndex+i-1; within a
					// residue, both atoms lie in residueIndex.
					if (s.contains(owner.residueSeqNums[residueIndex + (atEnd ? atom - 1 : 0)])) return true;
				}
				return false;
			}
		}

		public class AtomIterator extends Polymer.AtomIterator {
			public final static int TURN_TYPE	= 1;
			public final static int HELIX_TYPE	= 2;
			public final static int SHEET_TYPE	= 3;
			private final Protein owner;

			public AtomIterator()												{ owner = Protein.this; }
			public AtomIterator(boolean allAtoms)				{ super(allAtoms); owner = Protein.this;  }
			public AtomIterator(int fromSeq, int toSeq) { super(fromSeq, toSeq); owner = Protein.this; }

			public int getAtomCharge() {
				// Uses the same sheet, turn, helix precedence as the bond iterator, and returns 0
				// outside any structure.
				if (inStructure(owner.sheets)) return SHEET_TYPE;
				if (inStructure(owner.turns)) return TURN_TYPE;
				if (inStructure(owner.helices)) return HELIX_TYPE;
				return 0;
			}

			private boolean inStructure(Vector structures) {
				for (int i=0; i<structures.size(); i++) {
					SecondaryStructure s = (SecondaryStructure) structures.elementAt(i);
					if (s.contains(owner.residueSeqNums[currentResidue])) return true;
				}
				return false;
			}
		}
	}

	public class NucleicAcid extends Polymer {
		public NucleicAcid(char zChainId, int residueCount, int atomCount) {
			super(zChainId, residueCount, atomCount);
		}

		void dump() {
			System.out.print("NucleicAcid:: ");
			super.dump();
		}
	}

	/**
	**	Stores a hetero group (ligand, ion or water) as a Molecule
	*/
	public class HeteroComponent extends Component {
		/**
		 * heteroType holds one of these bits. The is* methods test the bit and dump switches on
		 * the exact value.
		 */
		private static final int LIGAND_TYPE = 0x01;
		private static final int ION_TYPE = 0x02;
		private static final int WATER_TYPE = 0x04;
		private static final int HETERO_GROUP_TYPE = 0x08;
		private String hetName = null;
		private int serialNumber;
		private char hetChainId;
		private Molecule molecule = null;
		private int declaredAtomCount = 0;							/* count of atoms declared in record*/
		/**
		 * Maps an Integer serial to an Integer molecule index. Only ligand atoms are entered, so
		 * addBond and containsAtomSerial see ligand atoms alone.
		 */
		private Hashtable atomIndexBySerial = new Hashtable();
		private int heteroType = HETERO_GROUP_TYPE;
		private int lastResidueSeq = -1;			/* used to skip repeated water atoms */

		public HeteroComponent() {
			// Leaves molecule null, so setName, getAtomName and the iterators need a component
			// built with one of the other constructors.
			super(null);
		}

		public HeteroComponent(String hetName, char chainId, int serNum, char hetChainId, int atomCount) {
			super(hetName, chainId);
			this.hetName = hetName;
			serialNumber = serNum;
			this.hetChainId = hetChainId;
			this.declaredAtomCount = atomCount;
			// One declared atom makes the group an ion; any other count makes it a ligand.
			// atomIndexMap is sized by the declared count, so a ligand with more records than
			// declared overflows when its serials are stored.
			heteroType = this.declaredAtomCount == 1 ? ION_TYPE : LIGAND_TYPE;
			molecule = new Molecule();
		// Uses the name field that the superclass constructor has just set.
		molecule.setName(name);
			atomIndexMap = new int[atomCount];
		}

		public HeteroComponent(int atomCount) {
			super("Water");
			// Water gets no atomIndexMap. Its atoms are found through the Molecule alone.
			heteroType = WATER_TYPE;
			hetName = new String("HOH");
			molecule = new Molecule(null, atomCount, 0);
			declaredAtomCount = atomCount;
		}

		public void setName(String newName) {
			// Keeps the Molecule name in step with the component name.
			super.setName(newName);
			molecule.setName(newName);
		}

		/* alias based atom naming */
		public String getAtomName(int index) {
			// The index is a Molecule atom index. An alias set by addAtom wins over the element
			// symbol.
			MolAtom atom = molecule.getAtom(index);
			int atno = atom.getAtno();

			/* LP : lone pair */
			if (atno == 111) {
				return "LP";
			} else {
				String aliases		= atom.getAliasstr();

				if (aliases!=null) return aliases;
				else return PeriodicSystem.getSymbol(atno);
			}
		}

		public void addAtom(int serial, String aliasName,
												int residueSeqNumber, char alternateLocation,
												float x,	float y, float z, String element, int charge) {
			// The atomic number comes from the element symbol, not from the atom name.
			int atno = PeriodicSystem.getAtomicNumber(element);

			/* water: keep only one atom per residue */
			if (heteroType == WATER_TYPE && residueSeqNumber == lastResidueSeq) return;
			// Only consecutive records are compared. Residue numbers 301, 301, 302 keep the first
			// atom of 301 and the atom of 302.
			lastResidueSeq = residueSeqNumber;
			MolAtom atom = new MolAtom(atno, x,y,z);
			atom.setCharge(charge);
			atom.setAliasstr(aliasName);
			atom.setResidueSeq(residueSeqNumber);

			molecule.add(atom);

			// The slot comes from the Molecule after adding, so atomIndexMap and the serial map
			// use the Molecule's own index.
			int index = molecule.indexOf(atom);
			if (heteroType == LIGAND_TYPE) {
				atomIndexMap[index] = serial;
				atomIndexBySerial.put(new Integer(serial), new Integer(index));
			}
			atomCount++;
			// Atoms with atomic number 1 are left out of the heavy count, which getHydrogenCount
			// relies on.
			if (atno != 1) heavyAtomCount++;
		}

		private void addBond(int serialNumber1, int serialNumber2) {
			int atomIndex1, atomIndex2;

			// The first serial must be known: a missing key would fail when unboxed.
			atomIndex1 = ((Integer)atomIndexBySerial.get(new Integer(serialNumber1))).intValue();
			// -1 marks an empty partner slot in a connection record.
			if (serialNumber2 == -1) return;
			Integer index2 = (Integer) atomIndexBySerial.get(new Integer(serialNumber2));
			/* ignore bonds with unknown serial numbers */
			if (index2 == null) return;
			atomIndex2 = index2.intValue();
			// A pair listed twice, from either end, produces one bond only. New bonds get type 0
			// until assignBondOrders runs.
			if (isBonded(atomIndex1, atomIndex2)) return;
			MolBond bond = new MolBond(molecule.getAtom(atomIndex1),molecule.getAtom(atomIndex2),0);
			molecule.add(bond);
		}

		public void merge(HeteroComponent newMolecule, int atomIndex1, int atomIndex2) {
			// Appends clones of the other group's atoms and bonds, extends both serial maps, and
			// joins the names as "this+other".
			Hashtable atomIndexBySerial2 = newMolecule.atomIndexBySerial;

			// Grows the map before adding atoms. This relies on atomIndexMap's length matching
			// this Molecule's atom count, so that the new indexes land in the added slots.
			growAtomIndex(newMolecule.molecule.getAtomCount());
			MolAtom[] clonedAtoms = new MolAtom[newMolecule.molecule.getAtomCount()];
			for (int i=0; i<newMolecule.molecule.getAtomCount(); i++) {
				MolAtom newAtom = (MolAtom) newMolecule.molecule.getAtom(i).clone();
				clonedAtoms[i] = newAtom;
				molecule.add(newAtom);

				int newAtomIndex = molecule.indexOf(newAtom);

				int atomSerialNumber = newMolecule.atomIndexMap[i];
				atomIndexBySerial.put(new Integer(atomSerialNumber), new Integer(newAtomIndex));
				atomIndexMap[newAtomIndex] = atomSerialNumber;
			}
			for (int i=0; i<newMolecule.molecule.getBondCount(); i++) {
				MolBond oldBond = newMolecule.molecule.getBond(i);
				// Each bond is rebuilt between the clones, found through the source atoms' indexes
				// in the other Molecule.
				molecule.add(oldBond.cloneBond(clonedAtoms[newMolecule.molecule.indexOf(oldBond.getAtom1())],
						clonedAtoms[newMolecule.molecule.indexOf(oldBond.getAtom2())]));
			}
			setName(name + "+" + newMolecule.name);
		}

		private void growAtomIndex(int nAtoms) {
			// Copies the old entries into the front of a longer array. The new tail starts at 0.
			int[] newAtomIndexMap = new int[atomIndexMap.length + nAtoms];
			for (int i=0; i<atomIndexMap.length; i++) newAtomIndexMap[i] = atomIndexMap[i];
			atomIndexMap = newAtomIndexMap;
		}

		private boolean isBonded(int atomIndex1, int atomIndex2) {
			CNode atom = molecule.getAtom(atomIndex1);
			// Checks each edge of the first atom for the second atom at either end.
			for (int i=0, nBonds = atom.getEdgeCount(); i<nBonds; i++) {
				CEdge bond = atom.getEdge(i);
				if (molecule.indexOf(bond.getNode1()) == atomIndex2 ||
					molecule.indexOf(bond.getNode2()) == atomIndex2) return true;
			}
			return false;
		}

		protected void applyPerception(boolean dis, boolean add, boolean hs) {
			// Only ligands are processed. Bonds are inferred only when no connection record
			// supplied any, and the steps keep this order because hydrogenate reads the bond types
			// that assignBondOrders sets.
			if (heteroType != LIGAND_TYPE) return;
			if (molecule.getEdgeCount() == 0) inferBonds();
			if (dis) assignBondOrders();
			if (add) hydrogenate(hs);
		}

		/* connects atom pairs whose distance matches a tabulated bond length */
		private void inferBonds() {
			// Tests every pair once, so the cost grows with the square of the atom count. Two
			// carbons 1.50 apart match order 1 and get a bond of type 0.
			for (int j=0; j<molecule.getAtomCount(); j++) {
				for (int k=j+1; k<molecule.getAtomCount(); k++) {
					MolAtom atom0 = molecule.getAtom(j);
					MolAtom atom1 = molecule.getAtom(k);
					if (bondOrderLookup(atom0.getAtno(), atom1.getAtno(),bondDistance(atom0, atom1)) != 0) {
						molecule.add(new MolBond(atom0, atom1, 0));
					}
				}
			}
		}

		private void assignBondOrders() {
			// Carbon–carbon bonds where either carbon has four edges are skipped. Amide C–N bonds
			// are forced to 1, other bonds take the nearest tabulated order, and lengths that
			// match nothing keep their current type.
			for (int bi=0; bi<molecule.getEdgeCount(); bi++) {
				MolBond bond = molecule.getBond(bi);
				if (bond.getAtom1().getAtno() == 6 && bond.getAtom2().getAtno() == 6
					&& (bond.getAtom1().getEdgeCount() == 4 || bond.getAtom2().getEdgeCount() == 4)) continue;
				int ord = bondOrderLookup(bond.getAtom1().getAtno(), bond.getAtom2().getAtno(), bond.getLength());
				if (ord != 0) bond.setType(isAmideBond(bond.getAtom1(), bond.getAtom2()) ? 1 : ord);
			}
		}

		private double bondDistance(MolAtom atom0, MolAtom atom1) {
			// Plain Euclidean distance between the two atom positions.
			return Math.sqrt(square(atom0.getX() - atom1.getX()) + square(atom0.getY() - atom1.getY()) +
											 square(atom0.getZ() - atom1.getZ()));
		}

		private double square (double x) { return x*x; }

		private boolean isAmideBond(MolAtom atom0, MolAtom atom1) {
			// True for a carbon–nitrogen bond whose carbon has an oxygen neighbour through a bond
			// of any order.
			return (atom0.getAtno() == 6 && atom1.getAtno() == 7 && hasOxygenNeighbor(atom0)) ||
						 (atom1.getAtno() == 6 && atom0.getAtno() == 7 && hasOxygenNeighbor(atom1));
		}

		private boolean hasOxygenNeighbor(MolAtom atom) {
			// Both ends of each bond are checked, so an oxygen atom itself counts as having an
			// oxygen neighbour through any of its bonds.
			for (int ai=0; ai<atom.getEdgeCount(); ai++) {
				MolBond bond = atom.getBond(ai);
				if (bond.getAtom2().getAtno() == 8) return true;
				else if (bond.getAtom1().getAtno() == 8) return true;
			}
			return false;
		}

		private void hydrogenate(boolean hsr) {
			// Rings are computed only for 50 atoms or fewer; above that, every ring size reads as
			// 0.
			int[][] rings = molecule.getAtomCount() > 50 ? null : molecule.getSSSR();
			for (int i=0; i<molecule.getAtomCount(); i++) {
				MolAtom atom = molecule.getAtom(i);
				int bondCount = 0;
				boolean aromatics = false;
				for (int bi=0; bi<atom.getBondCount(); bi++) {
					int bondType = atom.getBond(bi).getType();
					// Type 4 counts as one toward the valence sum and sets the aromatic flag.
					bondCount += (bondType == 4 ? 1 : bondType);
					aromatics |= (bondType == 4);
				}
				int groupIndex = getGroupIndex(atom.getAtno());
				// Hydrogens added during this loop raise the atom count and are visited too, but
				// atomic number 1 is in group 1, so nothing more is added for them.
				if (groupIndex == 4)
					addHydrogensGroup4(atom, bondCount, aromatics, hsr);
				else if (groupIndex == 5)
					addHydrogensGroup5(atom, bondCount, aromatics, countRingMembership(rings,atom), hsr);
				else if (groupIndex == 6)
					addHydrogensGroup6(atom, bondCount, aromatics, hsr);
			}
		}

		/* size of the first ring containing the atom, 0 if none */
		private int countRingMembership(int[][] rings, MolAtom atom) {
			// Without rings, every atom is treated as outside a ring.
			if (rings == null) return 0;
			int atomIndex = molecule.indexOf(atom);
			for (int ri=0; ri< rings.length; ri++) {
				int[] ring = rings[ri];
				for (int i=0; i<ring.length; i++) {
					if (ring[i] == atomIndex) return ring.length;
				}
			}
			return 0;
		}

		private void addHydrogensGroup4(MolAtom atom, int bondCount, boolean aromatics, boolean keepExtraHydrogens) {
			if (aromatics) {
				// An aromatic atom with a sum of 2 gets one hydrogen; otherwise the sum is filled
				// up to 4. A carbon with one double and one single bond (sum 3) gets one hydrogen.
				if (bondCount == 2)
					Hydrogenize.hydr3d(1, molecule, atom, 1, getCovalentRadius(atom.getAtno()));
			} else if (bondCount < 4)
				Hydrogenize.hydr3d(1, molecule, atom, 4 - bondCount, getCovalentRadius(atom.getAtno()));
		}

		private void addHydrogensGroup5(MolAtom atom, int bondCount, boolean aromatics, int memberOfRings, boolean keepExtraHydrogens) {
			if (aromatics) {
				// An aromatic atom with a sum of 2 gets a hydrogen in a five-membered ring, or
				// element 111 at 1.2 in a six-membered ring when the flag is set. A sum of 1 gets
				// two hydrogens. Non-aromatic atoms are filled up to 3, so an amine with one
				// single bond gets two.
				if (bondCount == 2) {
					if (memberOfRings == 5)
						Hydrogenize.hydr3d(1, molecule, atom, 1, getCovalentRadius(atom.getAtno()));
					else if (memberOfRings == 6 && keepExtraHydrogens)
						Hydrogenize.hydr3d(111, molecule, atom, 1, 1.2);
				} else if (bondCount == 1)
					Hydrogenize.hydr3d(1, molecule, atom, 2, getCovalentRadius(atom.getAtno()));
			} else if (bondCount < 3)
				Hydrogenize.hydr3d(1, molecule, atom, 3 - bondCount, getCovalentRadius(atom.getAtno()));
		}

		private void addHydrogensGroup6(MolAtom atom, int bondCount, boolean aromatics, boolean keepExtraHydrogens) {
			// A zero sum gets two hydrogens and an odd sum gets one, which brings the sum to an
			// even number. With the flag set, the rest up to 6 is halved into element 111 entries.
			// A hydroxyl oxygen (sum 1) becomes 2 and then gets (6-2)/2 = 2 of them.
			if (bondCount % 2 == 1 || bondCount == 0) {
				Hydrogenize.hydr3d(1, molecule, atom, (bondCount == 0 ? 2 : 1), getCovalentRadius(atom.getAtno()));
				bondCount += (bondCount == 0 ? 2 : 1);
			}
			if (bondCount != 6 && keepExtraHydrogens)
				Hydrogenize.hydr3d(111, molecule, atom, (6 - bondCount)/2, 1.2);
		}


		private int getGroupIndex(int atno) {
			// Returns the 1-based row of atomicNumberGroups that holds atno, or 0 when no row
			// does.
			for (int i=0; i<atomicNumberGroups.length; i++) {
				int[] group = atomicNumberGroups[i];
				for (int ai=0; ai<group.length; ai++) {
					if (group[ai] == atno) return i+1;
				}
			}
			return 0;
		}

		public Molecule getMolecule() {
			return molecule;
		}

		public String getHetName() {
			return hetName;
		}

		public int getSerialNumber() {
			return serialNumber;
		}

		public boolean containsAtomSerial(int sno) {
			// Only ligand serials are in this map, so water and ion atoms are never matched here.
			return atomIndexBySerial.containsKey(new Integer(sno));
		}

		public boolean isLigand() {
			return (heteroType & LIGAND_TYPE) != 0;
		}

		public boolean isWater() {
			return (heteroType & WATER_TYPE) != 0;
		}

		public boolean isIon() {
			return (heteroType & ION_TYPE) != 0;
		}

		public MoleculeIterators.AtomIteratorInterface atomIterator(boolean fc) {
			// Wraps the Molecule. fc is passed to reset as its inclusion flag.
			MoleculeIterators.MoleculeAtomIterator atomIter = new MoleculeIterators().atomIterator();
			atomIter.reset(molecule, fc);
			return atomIter;
		}

		public MoleculeIterators.BondIteratorInterface bondIterator(boolean fa) {
			MoleculeIterators.MoleculeBondIterator bondIter = new MoleculeIterators().bondIterator();
			bondIter.reset(molecule, fa);
			return bondIter;
		}

		public MoleculeIterators.AtomPropertyInterface atomProperty() {
			/* loaded by reflection to avoid a compile time dependency on beldetia.marvin.space */
			try {
		    // The class must have a public no-argument constructor, a getAtomProperty() method,
		    // and a setMolecule(Object) method on the object that method returns.
		    Object atomProperty = Class.forName("beldetia.marvin.space.AtomProperty").newInstance();
		    Object atomPropertyInterface =  atomProperty.getClass().getMethod("getAtomProperty", (Class[]) null)
		    	.invoke(atomProperty, (Object[]) null);
				Class[] paramTypes = new Class[1];
				paramTypes[0] = Object.class;
				atomPropertyInterface.getClass().getMethod("setMolecule",paramTypes)
					.invoke(atomPropertyInterface, molecule);
		    return (MoleculeIterators.AtomPropertyInterface) atomPropertyInterface;

			} catch (java.lang.ClassNotFoundException e) {
				// Each reflective failure is printed and the method falls through to return null.
				e.printStackTrace();
			} catch (java.lang.IllegalAccessException e) {
				e.printStackTrace();
			} catch (java.lang.InstantiationException e) {
				e.printStackTrace();
			} catch (java.lang.NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void dump() {
			switch(heteroType) {
				case LIGAND_TYPE:
					System.out.println( "LIGAND " + name + " " + hetName + " "
							+ chainId + " " + serialNumber + " "
							+ molecule.getAtomCount() + " atoms, " + molecule.getBondCount()
							+ " bonds (" + molecule.toFormat("smiles") + ")");
					break;
				case ION_TYPE:
					System.out.println("ION " + name + " " + PeriodicSystem.getName(molecule.getAtom(0).getAtno()));
					break;
				case WATER_TYPE:
					System.out.println("WATER " + molecule.getAtomCount() + " molecules");
					break;
				case HETERO_GROUP_TYPE:
					System.out.println("HETERO_GROUP ...");
					break;
			}
		}

	}

	/**
	 * Walks the same Vector it was given, so components added during iteration are still visited.
	 * next pre-increments, so current() is valid only after the first next().
	 */
	public class ComponentIterator {
		private int index = -1;
		private Vector components = null;

		protected ComponentIterator(Vector components) {
			index = -1;
			this.components = components;
			index = -1;
		}

		public boolean hasNext() {
			return index+1 < components.size();
		}

		public Component current() {
			return (Component) components.elementAt(index);
		}

		public Component next() {
			return (Component) components.elementAt(++index);
		}
	}

	/**
	 * The tables come from the caller and are indexed through the two maps. createPolymer and
	 * addAtom read them when they allocate storage.
	 */
	public MacroMolecule(Hashtable chainIndexMap, int[] atomCounts, int[] residueCounts,
																Hashtable formulaIndexMap, int[] formulaAtomCounts) {
		this.chainIndexMap		 = chainIndexMap;
		this.atomCounts				 = atomCounts;
		this.residueCounts		 = residueCounts;
		this.formulaIndexMap	 = formulaIndexMap;
		this.formulaAtomCounts = formulaAtomCounts;
	}

	public void setMolId(int molId) throws BadMoleculeException {
		// The new id must be exactly one above the last. After 2, passing 3 is accepted, 2 reports
		// "already defined", and 5 reports that MOL_ID 3 is missing.
		if (this.molId == molId) throw new BadMoleculeException("Bad molecule id " + molId + ", this id has already been defined.") ;
		if (this.molId + 1 != molId) throw new BadMoleculeException("Bad molecule id " +	molId + ", MOL_ID " + (this.molId+1) + " has not been defined.");
		this.molId = molId;
	}

	public void addCompound(String name) throws BadMoleculeException {
		// moleculeName keeps the last compound name given.
		moleculeName = name;
		compounds.addElement(new Compound(molId, name));
	}

	/**
	 * Applies to the most recent compound, so at least one addCompound call must come first.
	 */
	public void addChain(char id) throws BadMoleculeException {
		((Compound) compounds.elementAt(compounds.size()-1)).addChain(id);
	}

	public void addSeqresResidue(char chainId, int fromResiduNumber, int toResidueNumber) throws BadMoleculeException {
		// A chain with no polymer yet gets a new Protein before the range is set.
		selectPolymer(chainId);
		if (currentPolymer == null) {
			createPolymer(chainId, 0, true);
			components.addElement(currentComponent);
		}
		currentPolymer.setSeqresRange(fromResiduNumber, toResidueNumber);
	}

	public void addSeqresNamedResidue(char chainId, int index, String residueName) throws BadMoleculeException {
		final boolean isProtein	 = PDBResidues.isAminoAcid(residueName);
		final boolean isNucleotid = PDBResidues.isNucleotide(residueName);
		selectPolymer(chainId);
		// A new polymer is created only for amino acid or nucleotide residue names. Other names
		// leave currentPolymer null.
		if (currentPolymer == null && (isProtein || isNucleotid)) {
			createPolymer(chainId, index, isProtein);
			components.addElement(currentComponent);
		} else if (currentPolymer != null && currentPolymer.getSeqresLength() == 0) {	/* no SEQRES numbers have been allocated */
			// Allocates SEQRES storage once, using index as the count.
			currentPolymer.allocateSeqres(index);
		}
	}

	public void addSeqresNumber(int number) throws BadMoleculeException {
		// Numbers go to the polymer selected most recently by a SEQRES call.
		if (currentPolymer == null) throw new BadMoleculeException("Bad usage: Chain id has not been defined in SEQRES");
		currentPolymer.addSeqres(number);
	}

	public void addHeteroComponent(String hetName, char chainId, int serialNumber,
																 char hetChainId, int atomCount) {
		// Appended without checking for an existing component with the same name.
		HeteroComponent component = new HeteroComponent(hetName, chainId, serialNumber, hetChainId, atomCount);
		components.addElement(component);
	}

	public void setHeteroName(String hetName, String name) {
		// Renames every hetero component with this het name, and throws when none matches.
		boolean found = false;
		for (ComponentIterator iterator = componentIterator(); iterator.hasNext();) {
			Component component = iterator.next();
			if (!(component instanceof HeteroComponent)) continue;
			HeteroComponent ligand = (HeteroComponent) component;
			if (ligand.getHetName().equals(hetName)) {
				ligand.setName(name);
				found = true;
			}
		}
		if (!found) throw new java.lang.RuntimeException("PDB inconsystency error, missing HET record:" + hetName);
	}

	public void addHelix(int serNum, String helixId, char chainId, int initSeqNum,
											 char initICode, int endSeqNum, char endICode, int helixClass, int length) {
		selectPolymer(chainId);
		// The chain must already exist and must be a Protein.
		if (currentPolymer == null) throw new java.lang.RuntimeException("No such protein chain:" + chainId);
		else if (!(currentPolymer instanceof Protein)) throw new java.lang.RuntimeException("No such protein chain:" + chainId);
		((Protein) currentPolymer).addHelix(serNum, helixId, chainId, initSeqNum, initICode, endSeqNum, endICode, helixClass, length);
	}

	public void addSheet(int serNum, String sheetId, char chainId, int initSeqNum,
											 char initICode, int endSeqNum, char endICode, int sense, int numStrands) {
		selectPolymer(chainId);
		if (currentPolymer == null) throw new java.lang.RuntimeException("No such protein chain:" + chainId);
		else if (!(currentPolymer instanceof Protein)) throw new java.lang.RuntimeException("No such protein chain:" + chainId);
		((Protein) currentPolymer).addSheet(serNum, sheetId, chainId, initSeqNum, initICode, endSeqNum, endICode, sense, numStrands);
	}

	public void addTurn(int serNum, String turnId, char chainId, int initSeqNum,
											 char initICode, int endSeqNum, char endICode) {
		selectPolymer(chainId);
		if (currentPolymer == null) throw new java.lang.RuntimeException("No such protein chain:" + chainId);
		else if (!(currentPolymer instanceof Protein)) throw new java.lang.RuntimeException("No such protein chain:" + chainId);
		((Protein) currentPolymer).addTurn(serNum, turnId, chainId, initSeqNum, initICode, endSeqNum, endICode);
	}

	public void closeModel(int modelNumber) throws BadMoleculeException {

	}

	public void finish() throws BadMoleculeException {

	}

	public void addAtom(int atomNumber, String atomName, char alternateLocation,
											String residueName, char chainId, int residueNumber, char insertionCode,
											float x, float y, float z, String symbol, int charge,
											boolean isHetatm) throws BadMoleculeException {
		int residueCode = PDBResidues.getResidueIndex(residueName);
		// HETATM records and residue names unknown to PDBResidues both go to hetero components.
		if (isHetatm || residueCode == -1) {	/* add hetero component */
			// Waters are matched by name alone; other groups must also match chain and residue
			// number.
			selectHetero(residueName, chainId, residueNumber);
			if (currentHetero == null) {
				// A new group needs a FORMUL entry, which supplies its declared atom count.
				if (!formulaIndexMap.containsKey(residueName)) throw new RuntimeException("FORMUL record is missing, cannot add water (or other hetero group).");
	    	int index = ((Integer) formulaIndexMap.get(residueName)).intValue();
				currentHetero = new HeteroComponent(
					residueName,
					chainId, residueNumber, insertionCode, formulaAtomCounts[index]);
	    	components.addElement(currentHetero);
			}
			currentHetero.addAtom(atomNumber, atomName, residueNumber, insertionCode, x, y, z, symbol, charge);
		} else {	/* add protein or nucleotide component */
			// ATOM records of known residues go to the chain's polymer. isAminoAcid decides
			// whether a new chain becomes a Protein or a NucleicAcid.
			selectPolymer(chainId);

			if (currentPolymer == null) {
				createPolymer(chainId, 0, PDBResidues.isAminoAcid(residueName));
				components.addElement(currentComponent);
			}
			// Atom names missing from the template give -1, and Polymer.addAtom drops such
			// records.
			int atomInResidue = PDBResidues.getAtomIndex(residueCode, atomName);
			currentPolymer.addAtom(atomNumber, residueCode, atomInResidue,
														 residueNumber, insertionCode, x, y, z);
		}
	}

	protected int findNearestAtom(float x, float y, float z) {
		// Returns a template position within the current polymer's last residue, not a global
		// slot.
		return currentPolymer.findNearestAtom(x,y,z);
	}

	/*
	***	site: an atom serial number followed by the serial numbers of up to four bonded atoms
	*/
	public void addHeteroBonds(int[] site) {
		// site must have at least five entries. Bonds are added only to partners in the same
		// hetero component as the first serial; partners elsewhere or unknown are skipped.
		int[] zind = new int[5];
		boolean[] ok = new boolean[5];

		if ((zind[0]=findHeteroIndex(site[0])) == -1) return;
		for (int i=1; i<5; i++) ok[i] = (zind[i]=findHeteroIndex(site[i])) != -1;

		// Also changes the current hetero selection as a side effect.
		currentHetero = (HeteroComponent) components.elementAt(zind[0]);
		// Adds a bond only when the partner lives in the same component as the first serial.
		for (int i=1; i<5; i++) if (zind[0] != zind[i]) continue;
		else currentHetero.addBond(site[0], site[i]);
		char chain = currentHetero.getChainId();
	}

	public void addWater(int atomCount) {
		// Each call appends a new water component.
		components.addElement(new HeteroComponent(atomCount));
  }

	public void flush() {
	}

	public void setHydrogenFlags(int flags, boolean dis) {
		for (ComponentIterator iterator = componentIterator(); iterator.hasNext();) {
			Component component = iterator.next();
			if (!(component instanceof HeteroComponent)) continue;
			HeteroComponent ligand = (HeteroComponent) component;
			// Bit 0x01 turns on hydrogen addition and bit 0x20 turns on the extra element-111
			// entries; dis controls bond order assignment. Flags 0x21 enable both bits.
			ligand.applyPerception(dis,
				(flags & 0x01) != 0,
				(flags & 0x20) != 0 );
		}
	}

	public ComponentIterator componentIterator() {
		// Each call returns a new iterator over the live component list.
		return new ComponentIterator(components);
	}

	public String getMoleculeName() {
		return moleculeName;
	}

	public Polymer getPolymer(char zChain) {
		// Also changes the current polymer selection, and leaves it null when the chain is absent.
		selectPolymer(zChain);
		return currentPolymer;
	}

	private void selectPolymer(char chainId) {
		// The fast path relies on currentComponent, when it is a Polymer, being the same object as
		// currentPolymer; every assignment in this class keeps the two paired.
		if (currentComponent != null && currentComponent instanceof Polymer
			&& ((Polymer) currentComponent).matchesChain(chainId)) return;
		// Picks the first polymer with this chain id, in creation order.
		for (ComponentIterator iterator = componentIterator(); iterator.hasNext();) {
			Component component = iterator.next();
			if (!(component instanceof Polymer)) continue;
			Polymer iter = (Polymer) component;
			if (iter.matchesChain(chainId)) {
				currentPolymer = iter;
				currentComponent = iter;
				return;
			}
		}
		// Clears both references even when the current component was a hetero group.
		currentPolymer = null;
		currentComponent = null;
	}

	private void selectHetero(String hetName, char chain, int serial)  {
		// The cached group is reused when the name matches and the group is water or has the same
		// serial and chain.
		if (currentHetero != null && currentHetero.getHetName().equals(hetName)
			&& (hetName == null || hetName.equals("HOH")
			|| (currentHetero.getSerialNumber() == serial && currentHetero.getChainId() == chain))) return;

		// Because waters match by name alone, every water record goes into the first HOH
		// component.
		for (ComponentIterator iterator = componentIterator(); iterator.hasNext();) {
			Component component = iterator.next();
			if (!(component instanceof HeteroComponent)) continue;
			HeteroComponent ligand = (HeteroComponent) component;
			if (ligand.getHetName().equals(hetName)
				&& (hetName.equals("HOH") || (ligand.getSerialNumber() == serial && ligand.getChainId() == chain))) {
				currentHetero = ligand;
				currentComponent = ligand;
				return;
			}
		}
		currentHetero = null;
		currentComponent = null;
	}

	private int findHeteroIndex(int serialNumber) {
		// Matches the exact class HeteroComponent.
		return findComponentIndexOf(serialNumber, HeteroComponent.class);
	}

	private int findComponentIndex(int serialNumber, char chain) {
		int proteinIndex = findComponentIndexOf(serialNumber, Protein.class);
		// The protein hit counts only when its chain also matches.
		int componentIndex  = (proteinIndex != -1 && ((Component) components.elementAt(proteinIndex)).getChainId()
  			 		== chain) ? proteinIndex : -1;
		// Nucleic acids are searched only when no protein holds the serial. A protein hit on the
		// wrong chain yields -1.
		if (proteinIndex == -1) {
			int nucleicAcidIndex = findComponentIndexOf(serialNumber, NucleicAcid.class);
			componentIndex = (nucleicAcidIndex != -1 && ((Component) components.elementAt(nucleicAcidIndex)).getChainId()
					 == chain) ? nucleicAcidIndex : -1;
		}
		return componentIndex;
	}

	private int findComponentIndexOf(int serialNumber, Class type) {
		for (int componentIndex=0; componentIndex<components.size(); componentIndex++) {
			Component component = (Component) components.elementAt(componentIndex);
			// Uses the exact class, so Protein and NucleicAcid do not match a search for Polymer.
			if (component.getClass().equals(type) && component.containsAtomSerial(serialNumber)) return componentIndex;
		}
		return -1;
	}

	private void selectHeteroByAtom(int sno) {
		// Keeps the current group when it already holds the serial, otherwise searches all
		// components.
		if (currentHetero != null && currentHetero.containsAtomSerial(sno)) return;

		int index = findHeteroIndex(sno);
		if (index != -1) currentComponent = currentHetero = (HeteroComponent) components.elementAt(index);
		else {
			currentHetero = null;
			currentComponent = null;
		}
	}

	private void createPolymer(char chainId, int seqResNum, boolean isProtein) {
		int chainIndex = ((Integer) chainIndexMap.get(new Character(chainId))).intValue();
		// Storage sizes come from the per-chain tables through chainIndexMap, which must hold this
		// chain id.
		currentComponent = currentPolymer = isProtein ?
											 new Protein(chainId, atomCounts[chainIndex], residueCounts[chainIndex]) :
											 new NucleicAcid(chainId, atomCounts[chainIndex], residueCounts[chainIndex]);
		// A count of 0 leaves SEQRES storage unallocated.
		if (seqResNum != 0) currentPolymer.allocateSeqres(seqResNum);
	}

	private boolean hasHetero(char chain) {
		for (ComponentIterator iterator = componentIterator(); iterator.hasNext();) {
			if (iterator.next() instanceof HeteroComponent) return true;
		}
		return false;
	}

	public int getAtomCount() {
		if (cachedAtomCount != 0) return cachedAtomCount;
		// Polymers contribute their template slot totals and hetero groups the atoms actually
		// added. The cache is not cleared by later additions.
		for (ComponentIterator iterator = componentIterator(); iterator.hasNext(); cachedAtomCount += iterator.next().getAtomCount());
		return cachedAtomCount;
	}

	public int getBondCount() {
		if (cachedBondCount != 0) return cachedBondCount;
		// Hetero groups report their Molecule's bonds at the moment of the first call; polymers
		// report the template sums kept by addAtom.
		for (ComponentIterator iterator = componentIterator(); iterator.hasNext(); cachedBondCount += bondCountOf(iterator.next()));
		return cachedBondCount;
	}

	private int bondCountOf(Component component) {
		// Hetero groups count the bonds in their Molecule, including inferred ones; polymers use
		// their bondCount field.
		return component instanceof HeteroComponent ?
			((HeteroComponent) component).getMolecule().getBondCount() : component.bondCount;
	}

	public int getHydrogenCount() {
		if (cachedHydrogenCount != 0) return cachedHydrogenCount;
		for (ComponentIterator iterator = componentIterator(); iterator.hasNext();) {
			Component component = iterator.next();
			// Each component adds its atom count minus its heavy atom count.
			cachedHydrogenCount += component.getAtomCount() - component.getHeavyAtomCount();
		}
		return cachedHydrogenCount;
	}

	public void fillMolecule(Molecule mol) {
		for (ComponentIterator iterator = componentIterator(); iterator.hasNext();) iterator.next().fillMolecule(mol);
		// Marks the result as three-dimensional after every component has appended its atoms and
		// bonds in creation order.
		mol.setDim(3);
	}

	void dump() {
		for (int i=0; i<compounds.size(); i++) ((Compound) compounds.elementAt(i)).dump();
		for (ComponentIterator iterator = componentIterator(); iterator.hasNext();) iterator.next().dump();
	}
}
