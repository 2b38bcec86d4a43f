/*
 * Writes a molecule as CUBE text in this order: two comment lines, the atom count with the grid
 * origin, three lines of point count and axis vector, one line per atom, then the volumetric
 * values six per line. Grid data comes from the molecule's VOLUMETRIC_DATA property, or from
 * defaults when that property is absent. appendCoordinate appends straight to the inherited
 * stringBuffer, so convert clears that buffer before anything is written.
 */
package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.text.DecimalFormat;

/**
  * CUBE format export filter.
  */

public class CubeExport extends XyzExport
{
	private DecimalFormat valueFormat;

	public CubeExport()
	{
		valueFormat = new DecimalFormat("0.00000E0");
	}

	public Object convert(Molecule m)
	{
		StringBuffer sb = this.stringBuffer; // clear stringbuffer
		sb.setLength(0);
		m = preconvert(m);

		VolumetricData vd = (VolumetricData)m.getPropertyObject("VOLUMETRIC_DATA");

		if (vd == null)
		{
			vd = new VolumetricData();
			vd.initDefaults();
		}

		sb.append(vd.firstComment);
		sb.append("\n");
		sb.append(vd.secondComment);
		sb.append("\n");
		int natoms = m.getNodeCount();

		if (natoms < 10)
		{ sb.append(" "); }

		sb.append("   ");
		sb.append(String.valueOf(natoms));

		for (int i = 0; i < 3; i++) // origin coordinates
		{ appendCoordinate(vd.origin[i]); }

		sb.append("\n");

		for (int i = 0; i < 3; i++) // (NX, NY, NZ) and basis vectors
		{
			sb.append("   ");
			// Counts are stored in reverse axis order, so the first axis line takes
			// pointCounts[2]; a unit flag of 1 writes the count negated, so 40 becomes -40.
			sb.append(vd.unitFlags[i] == 0 ? " " + String.valueOf(vd.pointCounts[2 - i]) : String.valueOf(-vd.pointCounts[2 - i])); // flag 1: negative count

			for (int j = 0; j < 3; j++)
			{
				appendCoordinate(vd.axisVectors[i][j]);
			}

			sb.append("\n");
		}

		for (int i = 0; i < natoms; i++) // atoms
		{
			MolAtom a = m.getAtom(i);
			int anum = a.getAtno();

			if (anum < 100) // max 3 digits
			{ sb.append(" "); }

			if (anum < 10)
			{ sb.append(" "); }

			sb.append("  ");
			sb.append(anum);
			appendCoordinate(anum);
			double x = a.getX();
			double y = a.getY();
			double z = a.getZ();
			appendCoordinate(x);
			appendCoordinate(y);
			appendCoordinate(z);
			sb.append("\n");
		}

		int linelen = 0; // 6 numbers on a line

		// The loop order matches the importer's, so pointCounts[0], which comes from the third
		// axis line, varies fastest.
		for (int k = 0; k < vd.pointCounts[2]; k++)
		{
			for (int j = 0; j < vd.pointCounts[1]; j++)
			{
				for (int i = 0; i < vd.pointCounts[0]; i++)
				{
					sb.append(vd.values[i][j][k] > 0.f ? "  " : " "); // space before '-'
					sb.append(valueFormat.format(vd.values[i][j][k]));

					if (++linelen == 6)
					{
						sb.append("\n");
						linelen = 0;
					}
				}
			}
		}

		sb.append("\n");

		return sb.toString();
	}

	private void appendCoordinate(double d)
	{
		double ad = Math.abs(d);
		int i1 = (int)ad;
		// Gives six rounded fractional digits: -1.2345678 yields i1 1 and i2 234568, written as '
		// -1.234568' once only the last 12 characters are kept; 0.9999996 rounds i2 to 1000000,
		// which carries to 1.000000.
		int i2 = (int)(1000000. * (ad - i1) + 0.5);

		if (i2 == 1000000) // rounding carries into the integer part
		{ ++i1; }

		String sb2 = "000000".concat(String.valueOf(i2));

		int i2len = sb2.length();
		String s = (d < 0. ? "     -" : "      ").concat(String.valueOf(i1).concat(".").
		               concat(sb2.substring(i2len - 6, i2len)));

		int slen = s.length(); // keep the last 12 characters
		s = s.substring(slen - 12, slen);
		stringBuffer.append(s);
	}
}
