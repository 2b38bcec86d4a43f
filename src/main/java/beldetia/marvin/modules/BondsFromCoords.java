package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.Vector;

/**
  * BondsFromCoords module - calculates bonds from intramolecular distances
  * and assigns default charge and valence configuration. Intramolecular
  * distances are compared to desiredLength() values in the Molecule
  * instance.
  */

public class BondsFromCoords implements CallbackIface
{
	// bond count limits indexed by atomic number, unlimited by default
	private static int[] defaultLimits = new int[256];

	static // set default limit for all elements
	{
		for (int i = 0; i < defaultLimits.length; i++)
		{
			defaultLimits[i] = Integer.MAX_VALUE; // unlimited
		}
	}

	private int[] elementLimits; // array with atom nums as indices
	private double lengthFactor; // default is 1.12
	private int fixBonds;        // 0: don't set order, -1: bond order from length only,
	                             // 1: also fix bond orders and charges from valence

	public void initParser() // reset parameters to default
	{
		elementLimits = new int[256];

		for (int i = 0; i < elementLimits.length; i++)
		{
			elementLimits[i] = Integer.MAX_VALUE; // unlimited
		}

		lengthFactor = 1.12;
		fixBonds = 0;
	}

	// invoked for each character in a parameter string; returns the index
	// after the last character processed
	public int parseOption(String str, int strindex)
	{
		char c = str.charAt(strindex);
		char c2;

		if (c == 'b') // 'b' parameter: fix bond orders and charges
		{
			fixBonds = 1;
			strindex++;
		}
		else if (c == 'f') // 'f' parameter: length factor
		{
			int i2 = strindex + 1;
			for (; i2 < str.length(); i2++)
			{
				c2 = str.charAt(i2);
				if (!(c2 == '.' || (c2 >= '0' && c2 <= '9')))
				{ break; }
			}
			if (i2 > strindex + 1)
			{
				try
				{
					Double d1 = Double.valueOf(str.substring(strindex + 1, i2));
					lengthFactor = d1.doubleValue();
				}
				catch (NumberFormatException e)
				{ }
				strindex = i2 - 1;
			}
			strindex++;
		}
		else if ((c >= 'A') && (c <= 'Z') && (strindex < str.length() - 1))
		{
			// looks like element symbol
			int i = strindex;
			for (; i < str.length() - 1; i++)
			{
				c2 = str.charAt(i);
				if (!((c2 >= 'a' && c2 <= 'z') || (c2 >= 'A' && c2 <= 'Z')))
				{ break; }
			}

			int atno;

			if (i > strindex && (atno = MolAtom.numOf(str.substring(strindex, i))) > 0)
			{ // it was an element symbol
			  // set the limit
				int digitsStart = i;
				int i3 = 0;
				for (; i < str.length(); i++)
				{
					c2 = str.charAt(i);
					if (!(c2 >= '0' && c2 <= '9'))
					{ break; }
					i3 *= 10;
					i3 += c2 - '0';
				}

				if (i > digitsStart) // there were digits
				{
					elementLimits[atno] = i3;
				}

				strindex = i - 1;
			}

			strindex++;
		}

		return strindex;
	}

	public boolean getFixBonds()
	{ return fixBonds != 0; }

	public void calc(Molecule m)
	{ calc(m, lengthFactor, fixBonds, elementLimits); }

	public Object callback(String arg, Object data)
	{
		Object[] arr = (Object[])data;
		double lengthFactor = ((Double)arr[1]).doubleValue();
		int fixBonds = ((Integer)arr[2]).intValue();
		int[] limits = (int[])arr[3];

		if (arr[0] instanceof Molecule[])
		{
			Molecule[] mols = (Molecule[])arr[0];

			if (mols != null) for (int i = 0; i < mols.length; i++)
			{
				calc(mols[i], lengthFactor, fixBonds, limits);
			}
		}
		else
		{
			Molecule mol = (Molecule)arr[0];

			if (mol != null)
			{
				calc(mol, lengthFactor, fixBonds, limits);
			}
		}

		return null;
	}

	/*
	 *  m: the molecule instance containing all the atoms without any bonds
	 *  lengthFactor: values up to this quotient of bond length and desiredLength
	 *     result in bonding
	 *  fixBonds: 0 = bonds without order, charges and implicit hydrogens cleared
	 *            1 = bond orders from length, then corrected based on valence config
	 *           -1 = bond orders are set based on bond length
	 *  limits: Each element is represented by one array element indexed with
	 *     the atomic number of the element. The atom may attach that many
	 *     bonds at maximum.
	 */

	public static void calc(Molecule m, double lengthFactor, int fixBonds, int[] limits)
	{
		if (limits == null)
		{ limits = defaultLimits; }

		DPoint3 p1 = new DPoint3(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
		DPoint3 p2 = new DPoint3(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);

		int a_num = m.getAtomCount();
		int[] xs = new int[a_num];
		int[] ys = new int[a_num];
		int[] zs = new int[a_num];

		// Create the subdivision grid
		Vector[][][] grid = binAtoms(m, xs, ys, zs);

		// connect grid-neighbour atoms within max bond lengths
		for (int i = 0; i < a_num; i++)
		{
			MolAtom a1 = m.getAtom(i);
			int xi = xs[i];
			int yi = ys[i];
			int zi = zs[i];

			int xmin = xi > 0 ? xi - 1 : 0;
			int ymin = yi > 0 ? yi - 1 : 0;
			int zmin = zi > 0 ? zi - 1 : 0;
			int xmax = xi < grid.length - 1 ? xi + 1 : grid.length - 1;
			int ymax = yi < grid[0].length - 1 ? yi + 1 : grid[0].length - 1;
			int zmax = zi < grid[0][0].length - 1 ? zi + 1 : grid[0][0].length - 1;

			for (int xidx = xmin; xidx <= xmax; xidx++)
			{
				for (int yidx = ymin; yidx <= ymax; yidx++)
				{
					for (int zidx = zmin; zidx <= zmax; zidx++)
					{
						Vector v = grid[xidx][yidx][zidx];

						if (v == null)
						{ continue; }

						// search from end to avoid slowing down on linear molecules
						for (int k = v.size() - 1; k >= 0; k--)
						{
							int j = ((Integer)v.elementAt(k)).intValue();

							if (j <= i) // 0-1 will be counted only once
							{ break; }

							addBondIfClose(m, a1, m.getAtom(j), lengthFactor, fixBonds);
						}
					}
				}
			}
		}

		/* the following breaks the rest of the bonds that are above
		    the valuelimit for that atom */

		trimExcessBonds(m, limits);

		if (fixBonds == 0)
		{
			for (int i = 0; i < a_num; i++)
			{
				MolAtom a = m.getAtom(i);
				a.setCharge(0);
				a.setImplicitHcount(0);
			}

			m.setProperty("anyBondsFromCoords", "true");
			return;
		}

		if (fixBonds > 0)
		{
			assignIonCharges(m);
			m.valenceCheck();
			fixBondOrders(m);
			m.setProperty("anyBondsFromCoords", null);
		}
	}

	private static Vector[][][] binAtoms(MoleculeGraph m, int[] xs, int[] ys, int[] zs)
	{
		int a_num = m.getAtomCount();

		double xmin = Double.MAX_VALUE;
		double ymin = Double.MAX_VALUE;
		double zmin = Double.MAX_VALUE;
		double xmax = -Double.MAX_VALUE;
		double ymax = -Double.MAX_VALUE;
		double zmax = -Double.MAX_VALUE;

		// extreme coords for bins
		for (int i = 0; i < a_num; i++)
		{
			MolAtom a = m.getAtom(i);
			double x = a.getX();
			double y = a.getY();
			double z = a.getZ();

			if (x < xmin)
			{ xmin = x; }

			if (y < ymin)
			{ ymin = y; }

			if (z < zmin)
			{ zmin = z; }

			if (x > xmax)
			{ xmax = x; }

			if (y > ymax)
			{ ymax = y; }

			if (z > zmax)
			{ zmax = z; }
		}

		double xspan = xmax - xmin;
		double yspan = ymax - ymin;
		double zspan = zmax - zmin;

		double binsize = Math.pow(xspan * yspan * zspan / a_num, 1. / 3.);

		if (binsize < 5.)
		{ binsize = 5.; }

		int xbins = (int)(xspan / binsize + 0.5);
		int ybins = (int)(yspan / binsize + 0.5);
		int zbins = (int)(zspan / binsize + 0.5);

		if (xbins == 0)
		{ xbins = 1; }

		if (ybins == 0)
		{ ybins = 1; }

		if (zbins == 0)
		{ zbins = 1; }

		// keep atoms at the maximum coordinates inside the last bin
		xspan += 0.001;
		yspan += 0.001;
		zspan += 0.001;

		Vector[][][] grid = new Vector[xbins][ybins][zbins];

		// grid data for molecule
		for (int i = 0; i < a_num; i++)
		{
			MolAtom a = m.getAtom(i);
			int xidx = (int)(xbins * (a.getX() - xmin) / xspan);
			int yidx = (int)(ybins * (a.getY() - ymin) / yspan);
			int zidx = (int)(zbins * (a.getZ() - zmin) / zspan);

			Vector v = grid[xidx][yidx][zidx];

			if (v == null)
			{ grid[xidx][yidx][zidx] = (v = new Vector()); }

			v.addElement(new Integer(i));

			xs[i] = xidx;
			ys[i] = yidx;
			zs[i] = zidx;
		}

		return grid;
	}

	private static void addBondIfClose(MoleculeGraph m, MolAtom a1, MolAtom a2,
	                                   double lengthFactor, int fixBonds)
	{
		double dx = a2.getX() - a1.getX();
		double dy = a2.getY() - a1.getY();
		double dz = a2.getZ() - a1.getZ();

		double bondlsqr = dx * dx + dy * dy + dz * dz;
		double dlen = m.getDesiredLength(a1.getAtno(), a2.getAtno(), 1) * lengthFactor;

		if (bondlsqr < dlen * dlen)
		{
			MolBond b = new MolBond(a1, a2);

			int order;

			if (fixBonds == 0)
			{
				order = 0;
			}
			else
			{
				order = b.calcOrderFromLength();
			}

			b.setFlags(order);

			m.add(b);
		}
	}

	private static void trimExcessBonds(Molecule m, int[] limits)
	{
		for (int j = 0; j < m.getNodeCount(); j++)
		{
			MolAtom a = m.getAtom(j);
			int anr = a.getAtno();
			int limit = a.getBondCount();

			if (limit < limits[anr]) // no bond limit
			{ continue; }

			limit = limits[anr];

			// here we only know that there's a max number of bonds for this atom
			for (int k = a.getBondCount(); k > limit; k--)
			{ // take the longest bond off first
				MolBond b = a.getBond(0);
				double dlen = 0.0;
				int bidx = 0;

				dlen = b.getLength() / m.getDesiredLength(b);

				for (int i = 1; i < k; i++)
				{
					MolBond b2 = a.getBond(i);
					double dlen2 = b2.getLength() / m.getDesiredLength(b2);

					if (dlen2 > dlen)
					{ dlen = dlen2; bidx = i; }
				}

				m.removeEdge(a.getBond(bidx));
			}

			// set all remaining bond types to single bond
			for (int i = 0; i < a.getBondCount(); i++)
			{
				a.getBond(i).setFlags(1);
			}
		}
	}

	private static void assignIonCharges(Molecule m)
	{
		for (int i = 0; i < m.getAtomCount(); i++)
		{
			MolAtom a = m.getAtom(i);
			int anr = a.getAtno();

			if (a.getBondCount() == 0 && anr != 6) // single atoms
			{
				a.setCharge(MolAtom.ionChargeOf(anr));
			}
		}
	}

	private static void fixBondOrders(Molecule m)
	{
		for (int ai = 0; ai < m.getNodeCount(); ai++)
		{
			MolAtom a = m.getAtom(ai);

			if (a.hasValenceError() || a.getImplicitHcount() != 0)
			{
				for (int k = 0; k < a.getBondCount(); k++)
				{
					MolBond b = a.getBond(k);

					if (b.getType() == 3)
					{
						int t = b.calcOrderFromValence();
						b.setType(t);
					}
				}
			}

			if (a.hasValenceError() || a.getImplicitHcount() != 0)
			{
				// assign type again, especially if previous assignment
				// resulted in valence error
				for (int k = 0; k < a.getBondCount(); k++)
				{
					MolBond b = a.getBond(k);
					int t = b.calcOrderFromValence();
					b.setType(t);
				}
			}

			adjustCharge(a);
		}
	}

	private static void adjustCharge(MolAtom a)
	{
		int charge = a.getCharge();
		MolAtom oatom;
		MolBond bond;
		int negOx = a.getAtno() >= 0 && a.getAtno() < 116 ? MolAtom.negOxOf(a.getAtno()) : 0; // 0: never negative

		if (negOx == 0)
		{ charge = -charge; }

		if (charge == 1)
		{
			for (int i = 0; i < a.getBondCount(); i++)
			{
				bond = a.getBond(i);
				oatom = bond.getOtherAtom(a);

				if (bond.getType() == 1 && oatom.getImplicitHcount() == charge)
				{
					bond.setType(2);
					a.setCharge(0);
					break;
				}
			}

			return;
		}
	}
}
