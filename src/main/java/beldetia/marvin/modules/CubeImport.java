package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
  * CUBE format import filter.
  * <p>Possible option letters in initializer string (case sensitive)
  * <UL>
  * <LI>'V' Read volumetric data.
  * <LI>others as in {@link XyzImport}
  * </UL>
  */
public class CubeImport extends XyzImport
{
	private boolean hasVolumetricData; // 'V' option: read volumetric data

	public CubeImport()
	{
		hasVolumetricData = false;
	}

	public void initMolImport(MolInputStream is, String params) throws java.io.IOException
	{
		super.initMolImport(is, params);

		if (params != null && params.indexOf("V") != -1)
		{ hasVolumetricData = true; }
	}

	public boolean readMol(Molecule m) throws java.io.IOException
	{
		m.setStartPosition(reader.getFilePointer());
		double coord = 0.;
		VolumetricData vd = null;
		m.clearForImport("cube");
		m.setDim(3);

		if (hasVolumetricData)
		{
			vd = new VolumetricData();
			m.setPropertyObject("VOLUMETRIC_DATA", vd);
			vd.firstComment = readLine();

			if (vd.firstComment == null)
			{ return false; }

			vd.secondComment = readLine();

			if (vd.secondComment == null)
			{ return false; }
		}
		else if (!skipRecords(2)) // skip the two comment lines
		{ return false; }

		if (readLine() == null)
		{ return false; }

		int n = readAtomCount(); // the atom count may be negative
		boolean hasOrbitalRecord = n < 0; // negative count: an orbital record follows the atom lines

		if (n < 0)
		{ n = -n; }

		if (hasVolumetricData)
		{
			for (int i = 0; i < 3; i++)
			{
				coord = readCoord();
				vd.origin[i] = (float)coord; // volumetric origin
			}

			for (int i = 0; i < 3; i++) // point count and axis vector records
			{
				if (readLine() == null)
				{ return false; }

				// store x, y, z size into an array in reverse order: z, y, x
				vd.pointCounts[2 - i] = readAtomCount();

				if (vd.pointCounts[2 - i] >= 0)
				{ vd.unitFlags[i] = 0; }
				else
				{
					vd.unitFlags[i] = 1;
					vd.pointCounts[2 - i] = -vd.pointCounts[2 - i];
				}

				for (int j = 0; j < 3; j++)
				{
					coord = readCoord();
					vd.axisVectors[i][j] = (float)coord; // volumetric vectors
				}
			}
		}
		else if (!skipRecords(3)) // skip the 3 data records describing the volumetric data
		{ return false; }

		int ai = 0;

		for (; ai < n; ai++) // build molecule
		{
			if (readLine() == null)
			{ return false; }

			int anum = readAtomCount();
			coord = readCoord(); // charge column, skipped

			coord = readCoord();
			double x = coord;
			coord = readCoord();
			double y = coord;
			coord = readCoord();
			double z = coord;

			MolAtom a = m.reuseAtom(anum, ai);
			a.setXYZ(x, y, z);
		}

		if (hasVolumetricData)
		{
			if (hasOrbitalRecord && readLine() == null) // skip the orbital record
			{ return false; }

			if (readLine() == null)
			{ return false; }

			vd.values = new float[vd.pointCounts[0]][vd.pointCounts[1]][vd.pointCounts[2]];

			for (int k = 0; k < vd.pointCounts[2]; k++)
			{
				for (int j = 0; j < vd.pointCounts[1]; j++)
				{
					for (int i = 0; i < vd.pointCounts[0]; i++)
					{
						coord = readCoord(true);
						vd.values[i][j][k] = (float)coord;
					}
				}
			}
		}

		skipRemaining();
		m.endReuse(ai);
		m.setEndPosition(reader.getFilePointer());
		bondsFromCoords.calc(m);

		return true;
	}

	private boolean skipRecords(int n) throws java.io.IOException
	{
		for (int i = 0; i < n; i++)
		{
			String line = readLine();

			if (line == null)
			{ return false; }
		}

		return true;
	}

	private void skipRemaining() throws java.io.IOException
	{
		while (readLine() != null)
		{
			;
		}
	}
}
