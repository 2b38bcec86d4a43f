/*
 * Exposes a Molecule through two cursor-style interfaces: one walks atoms by index and one walks
 * bonds. Each can skip any atom or bond that involves hydrogen (atomic number 1) or atomic number
 * 111. Both iterators are inner classes obtained from atomIterator and bondIterator, and each
 * needs a molecule set through reset or setMolecule before any other call. The bond iterator keeps
 * its scan position apart from the bond index it reports, and it caches the current bond's
 * endpoint atom indices so that atomic-number and coordinate queries read them directly. Charges
 * and masses are reported as zero.
 */
package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

public class MoleculeIterators
{

	/**
	 * Cursor over bonds: call reset, then moveToFirst, then read the current bond and call next
	 * until hasNext returns false.
	 */
	public class MoleculeBondIterator implements BondIteratorInterface
	{
		protected Molecule	molecule	= null;
		protected boolean	allBonds	= false;
		private int			pseudoAtomCount = 0;
		/**
		 * Index of the bond currently exposed, or -1 before moveToFirst.
		 */
		protected int		bondIndex	= -1;
		/**
		 * Position that advance last examined; it is copied into bondIndex after each step.
		 */
		protected int		scanIndex	= -1;
		protected int		cursor		= 0;
		/**
		 * Index of an atom bonded to either endpoint of the current bond, or -1 when it has not
		 * been searched for or none exists; each advance clears it.
		 */
		private int			neighborAtomIndex = -1;
		private int			atom1Index	= -1;
		private int			atom2Index	= -1;

		public void reset( Molecule molecule, boolean allBonds )
		{
			this.molecule = molecule;
			this.allBonds = allBonds;
			resetIndices();
		}

		public void setMolecule( Molecule molecule )
		{
			this.molecule = molecule;
			resetIndices();
		}

		public void setAllBonds( boolean allBonds )
		{
			this.allBonds = allBonds;
		}

		public void moveToFirst()
		{
			// Setting scanIndex to -1 here makes the first advance examine bond 0.
			resetIndices();
			advance();
			bondIndex = scanIndex;
		}

		public boolean isEnd()
		{
			// Both values mean the end: -1 before any move, and getBondCount once the scan runs
			// out. For example, with 3 bonds and none qualifying, scanIndex climbs to 3 and next
			// copies 3 into bondIndex.
			return ( ( bondIndex == -1 ) || ( bondIndex == molecule.getBondCount() ) );
		}

		public boolean hasNext()
		{
			return !isEnd();
		}

		@Override
			public void next()
		{
			advance();
			bondIndex = scanIndex;
		}

		@Override
			public int countBonds()
		{
			// The filtered count subtracts the explicit hydrogen count and the count of atoms with
			// atomic number 111; for example, 10 bonds, 3 explicit H and 1 such atom give 6.
			return allBonds ? molecule.getBondCount() : molecule
				.getBondCount() - molecule.getExplicitHcount() - pseudoAtomCount;
		}

		@Override
			public int getAtomicNumber( int vertex )
		{
			// Vertex 1 selects the first endpoint and any other value selects the second.
			return molecule.getAtom( vertex == 1 ? atom1Index : atom2Index )
				.getAtno();
		}

		@Override
			public float getX3( int vertex )
		{
			if ( vertex == 0 )
			{
				// Vertex 0 stands for a third atom next to the bond, found by findNeighborAtom;
				// NaN comes back when there is none, as in a molecule of only two atoms.
				return !findNeighborAtom() ? Float.NaN : (float)molecule
					.getAtom( neighborAtomIndex ).getX();
			}
			else
			{
				return (float)molecule.getAtom(
					vertex == 1 ? atom1Index : atom2Index ).getX();
			}
		}

		@Override
			public float getY3( int vertex )
		{
			if ( vertex == 0 )
			{
				return !findNeighborAtom() ? Float.NaN : (float)molecule
					.getAtom( neighborAtomIndex ).getY();
			}
			else
			{
				return (float)molecule.getAtom(
					vertex == 1 ? atom1Index : atom2Index ).getY();
			}
		}

		@Override
			public float getZ3( int vertex )
		{
			if ( vertex == 0 )
			{
				return !findNeighborAtom() ? Float.NaN : (float)molecule
					.getAtom( neighborAtomIndex ).getZ();
			}
			else
			{
				return (float)molecule.getAtom(
					vertex == 1 ? atom1Index : atom2Index ).getZ();
			}
		}

		@Override
			public int getBondType()
		{
			return molecule.getBond( bondIndex ).getType();
		}

		@Override
			public int getAtomCharge( int vertex )
		{
			return 0;
		}

		@Override
			public int getAtomMass( int vertex )
		{
			return 0;
		}

		@Override
			public int getAtomIndex( int vertex )
		{
			return vertex == 1 ? atom1Index : atom2Index;
		}

		protected int findCurrentAtom()
		{
			findNeighborAtom();
			return neighborAtomIndex;
		}

		private void resetIndices()
		{
			scanIndex = bondIndex = neighborAtomIndex = atom2Index = atom1Index = -1;
			// The count depends on the molecule, so it is recomputed on every reset; molecule must
			// be non-null by this point.
			pseudoAtomCount = getPseudoAtomCount( molecule );
		}

		/**
		 * Steps scanIndex forward and returns true at the first bond that qualifies. With allBonds
		 * every bond qualifies; otherwise neither endpoint may have atomic number 1 or 111.
		 * Endpoint indices are stored even for bonds that are skipped, and they are cleared once
		 * the bonds run out.
		 */
		private boolean advance()
		{
			neighborAtomIndex = -1;

			while ( ++scanIndex < molecule.getBondCount() )
			{
				final MolBond bond = molecule.getBond( scanIndex );
				final MolAtom atom1 = bond.getAtom1();
				final MolAtom atom2 = bond.getAtom2();
				atom1Index = molecule.indexOf( atom1 );
				atom2Index = molecule.indexOf( atom2 );

				if ( allBonds )
					return true;
				final int atomId1 = atom1.getAtno();
				final int atomId2 = atom2.getAtno();
				if ( ( atomId1 != 1 ) && ( atomId2 != 1 ) && ( atomId1 != 111 ) && ( atomId2 != 111 ) )
					return true;
			}

			atom1Index = atom2Index = bondIndex = -1;
			return false;
		}

		/**
		 * Linear search for the lowest-index atom, other than the two endpoints, that is bonded to
		 * either endpoint. The result is cached until the next advance, so repeated getX3, getY3
		 * and getZ3 calls with vertex 0 search only once.
		 */
		private boolean findNeighborAtom()
		{
			if ( neighborAtomIndex != -1 )
				return true;

			for ( neighborAtomIndex = 0; neighborAtomIndex < molecule
				.getAtomCount(); ++neighborAtomIndex )
			{
				if ( ( neighborAtomIndex == atom1Index ) || ( neighborAtomIndex == atom2Index ) )
					continue;
				if ( ( molecule.getAtom( atom1Index ).isBoundTo(
						molecule.getAtom( neighborAtomIndex ) ) )
					|| ( molecule.getAtom( atom2Index ).isBoundTo(
						molecule.getAtom( neighborAtomIndex ) ) ) )
					return true;
			}

			neighborAtomIndex = -1;
			return false;
		}
	}

	/**
	 * Atom cursor; atomIndex is the current atom, and reset, setMolecule and rewind put it back at
	 * 0.
	 */
	public class MoleculeAtomIterator implements AtomIteratorInterface
	{
		protected Molecule	molecule	= null;
		protected int		atomIndex	= -1;
		protected boolean	allAtoms	= true;
		private int pseudoAtomCount = 0;

		public void reset( Molecule molecule, boolean allAtoms )
		{
			this.molecule = molecule;
			this.allAtoms = allAtoms;
			atomIndex = 0;
			pseudoAtomCount = getPseudoAtomCount( molecule );
		}

		public void setMolecule( Molecule molecule )
		{
			this.molecule = molecule;
			atomIndex = 0;
			pseudoAtomCount = getPseudoAtomCount( molecule );
		}

		public void setAllAtoms( boolean allAtoms )
		{
			this.allAtoms = allAtoms;
		}

		@Override
			public void rewind()
		{
			atomIndex = 0;
		}

		@Override
			public boolean hasNext()
		{
			if ( allAtoms )
				return atomIndex < molecule.getAtomCount();

			// Filtered mode scans forward from atomIndex itself without moving the cursor.
			for ( int index = atomIndex; index < molecule.getAtomCount(); ++index )
			{
				final int atomId = molecule.getAtom( index ).getAtno();
				if ( ( atomId != 1 ) && ( atomId != 111 ) )
					return true;
			}

			return false;
		}

		@Override
			public int next()
		{
			if ( allAtoms )
				return atomIndex++ ;

			// Filtered mode pre-increments, so the search starts at the atom after atomIndex. It
			// returns -1 when no later atom qualifies, leaving atomIndex at getAtomCount.
			while ( ++atomIndex < molecule.getAtomCount() )
			{
				final int atomId = molecule.getAtom( atomIndex ).getAtno();
				if ( ( atomId != 1 ) && ( atomId != 111 ) )
					return atomIndex;
			}

			return -1;
		}

		@Override
			public int getIndex()
		{
			return atomIndex;
		}

		@Override
			public int countAtoms()
		{
			return allAtoms ? molecule.getAtomCount() : molecule
				.getAtomCount() - molecule.getExplicitHcount() - pseudoAtomCount;
		}

		@Override
			public int getAtomIndex()
		{
			return atomIndex;
		}

		@Override
			public int getTotalAtomCount()
		{
			return molecule.getAtomCount();
		}

		@Override
			public int getAtomicNumber()
		{
			return molecule.getAtom( atomIndex ).getAtno();
		}

		@Override
			public String getLabel()
		{
			// An alias string takes precedence over the periodic symbol for the atomic number.
			final String aliasstr = molecule.getAtom( atomIndex ).getAliasstr();
			return aliasstr != null ? aliasstr : PeriodicSystem
				.getSymbol( molecule.getAtom( atomIndex ).getAtno() );
		}

		@Override
			public int getAtomCharge()
		{
			return 0;
		}

		@Override
			public void fillCoordinates( float[] xyz )
		{
			// xyz must have room for at least three entries, and each coordinate is cast to float.
			final MolAtom atom = molecule.getAtom( atomIndex );
			xyz[0] = (float)atom.getX();
			xyz[1] = (float)atom.getY();
			xyz[2] = (float)atom.getZ();
		}

		@Override
			public float getX2()
		{
			return (float)molecule.getAtom( atomIndex ).getX();
		}

		@Override
			public float getY2()
		{
			return (float)molecule.getAtom( atomIndex ).getY();
		}

		@Override
			public float getZ2()
		{
			return (float)molecule.getAtom( atomIndex ).getZ();
		}

	}

	public interface AtomPropertyInterface
	{
		void setSource( Object obj );

		int getIntProperty( int propertyCode );

		String getStringProperty( int propertyCode );

		float getFloatProperty( int propertyCode );

		float getCheckedFloatProperty( int propertyCode ) throws Exception;

		int getIntArrayProperty( int propertyCode );

		float getFloatArrayProperty( int propertyCode );

		float getFloatSequence( int propertyCode );

		float getFloatRange( int propertyCode );
	};

	public interface AtomIteratorInterface
	{
		static final int	DEFAULT_MODE	= 0;

		void rewind();

		boolean hasNext();

		int next();

		int getIndex();

		int countAtoms();

		int getAtomIndex();

		int getTotalAtomCount();

		int getAtomicNumber();

		String getLabel();

		int getAtomCharge();

		void fillCoordinates( float[] coords );

		float getX2();

		float getY2();

		float getZ2();
	};

	public interface MoleculeInterface
	{
		AtomIteratorInterface getAtomIterator( boolean allAtoms );

		AtomPropertyInterface getAtomProperties();

		BondIteratorInterface getBondIterator( boolean allBonds );

		int getAtomCount( boolean allAtoms );

		int getBondCount( boolean allBonds );
	};

	public interface BondIteratorInterface
	{
		static final int	SINGLE_BOND	= 1;
		static final int	DOUBLE_BOND	= 2;
		static final int	ANY_BOND	= 0;

		void moveToFirst();

		boolean hasNext();

		void next();

		int countBonds();

		int getAtomicNumber( int vertex );

		float getX3( int vertex );

		float getY3( int vertex );

		float getZ3( int vertex );

		int getBondType();

		int getAtomCharge( int vertex );

		int getAtomMass( int vertex );

		int getAtomIndex( int vertex );
	};

	/**
	 * Shared by both inner classes; a full scan counting atoms whose atomic number is 111.
	 */
	static int getPseudoAtomCount( Molecule molecule )
	{
		return countPseudoAtoms( molecule );
	}

	private static int countPseudoAtoms( Molecule molecule )
	{
		int count = 0;

		for ( int index = 0; index < molecule.getAtomCount(); ++index )
			count += ( molecule.getAtom( index ).getAtno() == 111 ? 1 : 0 );

		return count;
	}
	
	/**
	 * Inner classes need an enclosing MoleculeIterators instance, so they are built through these
	 * methods. Each call returns a fresh iterator with no molecule set.
	 */
	public MoleculeAtomIterator atomIterator() {
		return new MoleculeAtomIterator();
	}

	public MoleculeBondIterator bondIterator() {
		return new MoleculeBondIterator();
	}
	

}
